package com.belbelio.libs.htmlparser;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes every token back as markup, so that parsing a document into a dumper copies it.
 * Within a tag the attributes are separated by single spaces; everything else comes out as it
 * came in. Subclasses change the tokens on their way through.
 */
public class DumperCallback implements Callback {

	/**
	 * Where the markup is written to.
	 */
	protected Writer out;

	/**
	 * Creates a dumper writing to the given writer.
	 */
	public DumperCallback(Writer out) {
		this.out = out;
	}

	/**
	 * Writes the tag; an empty-element tag ends with <code>" /&gt;"</code>.
	 */
	public void handleTag(String name, Map<String, String> attributes, boolean isEmpty)
			throws IOException {
		out.write('<');
		out.write(name);
		for (Iterator<Map.Entry<String, String>> i = attributes.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> attribute = i.next();
			out.write(' ');
			out.write(attribute.getKey());
			if (attribute.getValue() != null) {
				out.write('=');
				out.write(attribute.getValue());
			}
		}
		out.write(isEmpty ? " />" : ">");
	}

	/**
	 * Writes the end tag.
	 */
	public void handleEndTag(String name) throws IOException {
		out.write("</");
		out.write(name);
		out.write('>');
	}

	/**
	 * Writes the text as it is.
	 */
	public void handleText(String text) throws IOException {
		out.write(text);
	}

	/**
	 * Writes the comment.
	 */
	public void handleComment(String comment) throws IOException {
		out.write("<!--");
		out.write(comment);
		out.write("-->");
	}

	/**
	 * Writes the declaration.
	 */
	public void handleDeclaration(String declaration) throws IOException {
		out.write("<!");
		out.write(declaration);
		out.write('>');
	}

	/**
	 * Writes a line break.
	 */
	public void handleNewline() throws IOException {
		out.write('\n');
	}
}
