package com.belbelio.libs.htmlparser;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits HTML into tokens and hands them to a {@link Callback}: start and end tags, text,
 * line breaks, comments and declarations. It does not validate: tags need not nest or close, a
 * <code>&lt;</code> that starts no markup (or markup that never ends) is text. The content of
 * <code>script</code> and <code>style</code> elements is text up to the matching end tag.
 */
public class CallbackParser {

	private final Reader _in;
	private Callback _callback;

	/** The whole document. */
	private String _html;
	/** Start of the text not yet handed to the callback. */
	private int _textStart;
	/** Name of the script or style element just opened, else null. */
	private String _rawTextTag;

	/**
	 * Creates a parser reading the given document.
	 */
	public CallbackParser(Reader in) {
		_in = in;
	}

	/**
	 * Sets the callback that receives the tokens.
	 */
	public void setCallback(Callback callback) {
		_callback = callback;
	}

	/**
	 * Reads the document and passes its tokens to the callback.
	 *
	 * @throws IOException if reading fails or the callback throws it
	 * @throws ParseException if a comment is not closed
	 */
	public void parse() throws IOException, ParseException {
		_html = read(_in);
		_textStart = 0;
		_rawTextTag = null;
		int pos = 0;
		while ((pos = _html.indexOf('<', pos)) != -1) {
			int end = parseMarkup(pos);
			if (end == -1) {
				pos++;
				continue;
			}
			pos = _textStart = end;
			if (_rawTextTag != null) {
				pos = indexOfEndTag(_rawTextTag, end);
				flushText(pos);
				_rawTextTag = null;
			}
		}
		flushText(_html.length());
	}

	private static String read(Reader in) throws IOException {
		StringBuffer buffer = new StringBuffer();
		char[] chars = new char[4096];
		int count;
		while ((count = in.read(chars)) != -1) {
			buffer.append(chars, 0, count);
		}
		return buffer.toString();
	}

	/**
	 * Handles the markup starting with the <code>&lt;</code> at <code>lt</code>.
	 *
	 * @return the index after the markup, or -1 if there is none
	 */
	private int parseMarkup(int lt) throws IOException, ParseException {
		if (_html.startsWith("<!--", lt)) {
			int close = _html.indexOf("-->", lt + 4);
			if (close == -1) {
				throw new ParseException("Unterminated comment in line " + lineOf(lt));
			}
			flushText(lt);
			_callback.handleComment(_html.substring(lt + 4, close));
			return close + 3;
		}
		char next = charAt(lt + 1);
		if (next == '!') {
			int close = _html.indexOf('>', lt + 2);
			if (close == -1) {
				return -1;
			}
			flushText(lt);
			_callback.handleDeclaration(_html.substring(lt + 2, close));
			return close + 1;
		}
		if (next == '/' && Character.isLetter(charAt(lt + 2))) {
			int nameEnd = nameEnd(lt + 2);
			int close = _html.indexOf('>', nameEnd);
			if (close == -1) {
				return -1;
			}
			flushText(lt);
			_callback.handleEndTag(_html.substring(lt + 2, nameEnd));
			return close + 1;
		}
		if (Character.isLetter(next)) {
			return parseStartTag(lt);
		}
		return -1;
	}

	private int parseStartTag(int lt) throws IOException {
		int n = _html.length();
		int i = nameEnd(lt + 1);
		String name = _html.substring(lt + 1, i);
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		boolean isEmpty = false;
		while (true) {
			i = skipSpace(i);
			if (i >= n) {
				return -1;
			}
			char c = _html.charAt(i);
			if (c == '>') {
				i++;
				break;
			}
			if (c == '/') {
				if (charAt(i + 1) == '>') {
					isEmpty = true;
					i += 2;
					break;
				}
				i++;
				continue;
			}
			// the first character always belongs to the name, even a '=' or a quote
			int nameStart = i++;
			while (i < n && !isSpace(_html.charAt(i)) && "=>/".indexOf(_html.charAt(i)) == -1) {
				i++;
			}
			String attributeName = _html.substring(nameStart, i);
			String value = null;
			int j = skipSpace(i);
			if (charAt(j) == '=') {
				j = skipSpace(j + 1);
				if (j >= n) {
					return -1;
				}
				char quote = _html.charAt(j);
				if (quote == '"' || quote == '\'') {
					int close = _html.indexOf(quote, j + 1);
					if (close == -1) {
						return -1;
					}
					i = close + 1;
				} else {
					i = j;
					while (i < n && !isSpace(_html.charAt(i)) && _html.charAt(i) != '>') {
						i++;
					}
				}
				value = _html.substring(j, i);
			}
			attributes.put(attributeName, value);
		}
		flushText(lt);
		_callback.handleTag(name, attributes, isEmpty);
		if (!isEmpty && ("script".equalsIgnoreCase(name) || "style".equalsIgnoreCase(name))) {
			_rawTextTag = name;
		}
		return i;
	}

	/**
	 * Finds the end tag of a script or style element, in any letter case.
	 *
	 * @return its index, or the document's length if there is none
	 */
	private int indexOfEndTag(String name, int from) {
		int i = from;
		while ((i = _html.indexOf("</", i)) != -1) {
			if (_html.regionMatches(true, i + 2, name, 0, name.length())
					&& nameEnd(i + 2) == i + 2 + name.length()) {
				return i;
			}
			i += 2;
		}
		return _html.length();
	}

	/**
	 * Hands the text from <code>_textStart</code> to <code>end</code> to the callback, line by
	 * line.
	 */
	private void flushText(int end) throws IOException {
		int start = _textStart;
		int newline;
		while ((newline = _html.indexOf('\n', start)) != -1 && newline < end) {
			if (newline > start) {
				_callback.handleText(_html.substring(start, newline));
			}
			_callback.handleNewline();
			start = newline + 1;
		}
		if (end > start) {
			_callback.handleText(_html.substring(start, end));
		}
		_textStart = end;
	}

	private int nameEnd(int i) {
		int n = _html.length();
		while (i < n && !isSpace(_html.charAt(i)) && _html.charAt(i) != '>' && _html.charAt(i) != '/') {
			i++;
		}
		return i;
	}

	private int skipSpace(int i) {
		int n = _html.length();
		while (i < n && isSpace(_html.charAt(i))) {
			i++;
		}
		return i;
	}

	private static boolean isSpace(char c) {
		return Character.isWhitespace(c);
	}

	/** The character at <code>i</code>, or 0 past the end. */
	private char charAt(int i) {
		return i < _html.length() ? _html.charAt(i) : 0;
	}

	private int lineOf(int pos) {
		int line = 1;
		for (int i = 0; i < pos; i++) {
			if (_html.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}
}
