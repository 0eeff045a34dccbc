package com.belbelio.libs.htmlparser;

import java.io.IOException;
import java.util.Map;

/**
 * Receives the tokens that {@link CallbackParser} finds, in document order.
 */
public interface Callback {

	/**
	 * A start tag. The attributes map each name, in source order and letter case, to its raw
	 * source value: quotes included (<code>"x"</code>, <code>'x'</code>), entities not decoded,
	 * or <code>null</code> for an attribute without a value. The map may be changed.
	 *
	 * @param name the tag name as written in the source
	 * @param attributes the attributes
	 * @param isEmpty true for an empty-element tag such as <code>&lt;br/&gt;</code>
	 */
	void handleTag(String name, Map<String, String> attributes, boolean isEmpty)
			throws IOException;

	/**
	 * An end tag.
	 *
	 * @param name the tag name as written in the source
	 */
	void handleEndTag(String name) throws IOException;

	/**
	 * Text, raw (entities not decoded), without line breaks. The content of
	 * <code>script</code> and <code>style</code> elements also arrives here.
	 */
	void handleText(String text) throws IOException;

	/**
	 * A comment, without the enclosing <code>&lt;!--</code> and <code>--&gt;</code>.
	 */
	void handleComment(String comment) throws IOException;

	/**
	 * A declaration such as the doctype, without the enclosing <code>&lt;!</code> and
	 * <code>&gt;</code>.
	 */
	void handleDeclaration(String declaration) throws IOException;

	/**
	 * A line break (<code>\n</code>) outside of tags, comments and declarations.
	 */
	void handleNewline() throws IOException;
}
