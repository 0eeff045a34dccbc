/*
 * Drives CallbackParser over strings with two kinds of callback: DumperCallback, which writes each
 * event back to a writer, and an anonymous Callback that logs each event in a compact notation.
 * The dump checks show that text outside tags comes back exactly, while spacing inside tags is
 * normalized. The token checks pin how tags, attributes, comments, declarations, newlines and raw
 * script content are split. Each parse needs setCallback before parse.
 */
package com.belbelio.libs.htmlparser;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import junit.framework.TestCase;

public class CallbackParserTest extends TestCase {

	/**
	 * Mixes CRLF and LF endings, raw '<' and '&&' inside script and style, a comment over two
	 * lines, upper-case tags, unquoted and valueless attributes and a stray '</ p>', all of which
	 * the dump must reproduce unchanged.
	 */
	private static final String PAGE =
		"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\r\n"
		+ "<html>\n"
		+ "<head><title>A &amp; B</title>\n"
		+ "<script type=\"text/javascript\">if (a < b && c > d) document.write(\"<b>x</b>\");\n"
		+ "</script><style>p > a { color: red }</style>\n"
		+ "</head>\n"
		+ "<!-- a comment\n over two lines -->\n"
		+ "<BODY onLoad='init()' class=main>\n"
		+ "<p>1 < 2 <br /><img src=\"a.gif\" alt=\"\" /><input type=checkbox checked disabled>\n"
		+ "<a href=foo/>x</a></ p></p>\n"
		+ "</BODY>\n"
		+ "</html>\n";

	public void testDumperCopiesDocument() throws Exception {
		assertEquals(PAGE, dump(PAGE));
		// within tags only the spacing is normalized
		assertEquals("<br /><a href=\"x\" b='y' c>", dump("<br/><a  href = \"x\"\n b='y' c >"));
		// a subclass changes the attributes on their way through
		StringWriter out = new StringWriter();
		CallbackParser parser = new CallbackParser(new StringReader("<img alt=x SRC='a.gif'>"));
		parser.setCallback(new DumperCallback(out) {
			public void handleTag(String name, Map<String, String> attributes, boolean isEmpty)
					throws IOException {
				// Attribute values arrive with their quotes, so the replacement carries its own
				// double quotes; SRC keeps its case and its place after alt in the output.
				attributes.put("SRC", "\"/prefix/a.gif\"");
				super.handleTag(name, attributes, isEmpty);
			}
		});
		parser.parse();
		assertEquals("<img alt=x SRC=\"/prefix/a.gif\">", out.toString());
	}

	public void testTokens() throws Exception {
		assertEquals("[img{SRC=\"a.gif\", alt='', ismap=null, border=0}/]",
				tokens("<img SRC=\"a.gif\" alt='' ismap border=0 />"));
		// The slash before '>' belongs to the unquoted value, so the tag is not marked empty.
		assertEquals("[a{href=foo/}]", tokens("<a href=foo/>"));
		assertEquals("(d:DOCTYPE html)(c: x <b> )[/P]", tokens("<!DOCTYPE html><!-- x <b> --></P >"));
		// Only the LF ends a line: the CR stays in the text, and each newline is its own event, so
		// two in a row give two bars with no empty text between.
		assertEquals("{a\r}|{b}||", tokens("a\r\nb\n\n"));
		assertEquals("[SCRIPT{}]{a<b;}|{</b><!--}[/script]{x}",
				tokens("<SCRIPT>a<b;\n</b><!--</script>x"));
		// a '<' that starts no markup, or markup that never ends, is text
		assertEquals("{1 < 2 </ x> <3 <a href=\"x}", tokens("1 < 2 </ x> <3 <a href=\"x"));
		try {
			tokens("a\n<!-- open");
			fail();
		} catch (ParseException e) {
			// The unclosed comment makes parse throw, and the message ends with the line number,
			// here 2, where the input stops.
			assertTrue(e.getMessage(), e.getMessage().endsWith("line 2"));
		}
	}

	private static String dump(String html) throws Exception {
		StringWriter out = new StringWriter();
		CallbackParser parser = new CallbackParser(new StringReader(html));
		parser.setCallback(new DumperCallback(out));
		parser.parse();
		return out.toString();
	}

	/**
	 * Logs tags as [name{attrs}] with a slash when empty, end tags as [/name], text in braces,
	 * comments and declarations in parentheses and each newline as a bar.
	 */
	private static String tokens(String html) throws Exception {
		final StringBuffer log = new StringBuffer();
		CallbackParser parser = new CallbackParser(new StringReader(html));
		parser.setCallback(new Callback() {
			public void handleTag(String name, Map<String, String> attributes, boolean isEmpty) {
				log.append("[" + name + attributes + (isEmpty ? "/" : "") + "]");
			}
			public void handleEndTag(String name) {
				log.append("[/" + name + "]");
			}
			public void handleText(String text) {
				log.append("{" + text + "}");
			}
			public void handleComment(String comment) {
				log.append("(c:" + comment + ")");
			}
			public void handleDeclaration(String declaration) {
				log.append("(d:" + declaration + ")");
			}
			public void handleNewline() {
				log.append("|");
			}
		});
		parser.parse();
		return log.toString();
	}
}
