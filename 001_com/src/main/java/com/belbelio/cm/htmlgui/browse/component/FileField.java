package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.fileutil.UploadedFile;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.RequestContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link Field} representing an upload component.
 *
 */
public class FileField extends SingleValuedInputField {

	/**
	 * Kept here rather than passed on, because processInput() checks it itself.
	 */
	protected boolean _inputRequired = false;

	/**
	 * -1 when built without a length; it is passed to the file input unchanged.
	 */
	private int _length;

	private String _mimeType = null;

	private UploadedFile _upload;

	public FileField(String name, LocalizedString label, String initialValue, int length) {
		super(name, label, initialValue);
		_length = length;
	}

	public FileField(String name, LocalizedString label, String initialValue) {
		this(name, label, initialValue, -1);
	}

	public void setRequired(boolean required) {
		_inputRequired = required;
	}

	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}

	protected Object processInput() throws IllegalInputException {
		// An upload with an empty file name counts as no file.
		if (_inputRequired && (_upload == null || _upload.getFileName().length() == 0)) {
			throw new IllegalInputException(
					new LocalizedMessage(
							"error_field_is_empty", "com.belbelio.cm.htmlgui.browse.localizer", null));
		}
		if (_upload != null) {
			File theFile = _upload.getTemporaryFile();
			if (theFile == null || !theFile.exists()) {
				throw new IllegalInputException(
						new LocalizedMessage(
								"error_file_does_not_exist", "com.belbelio.cm.htmlgui.browse.localizer", null));
			}
		}
		return _upload;
	}

	/**
	 * Stores the upload as a side effect, so getFieldValue() and getCharset() see the file from
	 * the current request.
	 */
	protected String computeRawValueFromRequest(Object o) {
		_upload = (UploadedFile) o;
		return _upload != null ? _upload.getFileName() : "";
	}

	public void render(RequestContext context, HtmlWriter out) throws IOException {
		Html.renderFieldStart(context.getPreferredLocales(), out, this);
		Html.renderFileInput(
				context,
				out,
				getFullyQualifiedName(context),
				getRawValue(),
				_length,
				_mimeType,
				isErroneous());
		Html.renderFieldEnd(out, wantsTableCellRendering(), false);
	}

	/**
	 * An upload cannot be preset, so this is always false and setFieldValue() is rejected.
	 */
	public boolean hasFieldValue() {
		return false;
	}

	public void setFieldValue(Object value)	throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public Object getFieldValue() {
		return _upload;
	}

	/**
	 * Determines the character set of the file.
	 *
	 * <p>Note: This function will not guess very exactly. It will just identify:
	 * <ul>
	 * <li>UTF-8</li>
	 * <li>US-ASCII</li>
	 * <li>other ASCII based encodings if specified inside the document</li>
	 * </ul>
	 * The function does not read the complete file at once but only tries to
	 * decide whether there are high-ASCII characters.
	 *
	 * @return
	 *			The encoding name of the characterset where it was possible to
	 *			identify it.
	 * 			Alternatively, <code>null</code> if the file contents is of
	 * 			binary types such as images.
	 *
	 * @throws UnrecognizedCharsetException
	 *			In all cases, the content type does not seem to be binary type and
	 *			the charaterset cannot be identified.
	 * @throws IllegalStateException
	 *			if no file has been selected
	 */
	public String getCharset() throws UnrecognizedCharsetException {
		if (_upload == null) {
			throw new IllegalStateException("no file selected");
		}
		// Only text MIME types are examined. Files with an unknown extension or a non-text type
		// return null without being read.
		try {
			if (!isTextType(_upload)) {
				return null;
			}
			String contentType = _upload.extractExtension();
			String charset = null;
			// The extension decides the parser and is compared case-sensitively. "x?html?" matches
			// htm, html, xhtm and xhtml, but not "HTML".
			if (contentType.equals("xml")) { /* XML? */
				charset = readEncodingFromXMLTag(_upload.getTemporaryFile());
			} else if (contentType.matches("x?html?")) { /* HTML */
				charset = readEncodingFromMetaTag(_upload.getTemporaryFile());
			}
			if (charset == null) {
				/* no charset determined so far? try your luck with some simple appraoch */
				charset = simpleCharsetCheck(_upload.getTemporaryFile());
			}
			return charset;
		} catch (IOException e) {
			throw new UnrecognizedCharsetException(e);
		} catch (OifException e) {
			throw new UnrecognizedCharsetException(e);
		}
	}

	private static boolean isTextType(UploadedFile uploadedFile) throws OifException {
		String mimeType =
				(String) SystemInfo.getInstance().getRtcManager().fetchMimeTypeMap().
				get(uploadedFile.extractExtension());
		return mimeType != null && mimeType.startsWith("text/");
	}

	/**
	 * Read encoding from HTML file using a simple RegEx. E.g. &lt;META
	 * http-equiv=…&gt;
	 */
	private static String readEncodingFromMetaTag(File temporaryFile) throws IOException {
		// Read as US-ASCII, which is enough to find an ASCII-only meta tag in any ASCII-based
		// encoding.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(temporaryFile), "US-ASCII"));
		StringBuffer buffer = new StringBuffer();
		boolean read = false;
		while (in.ready()) {
			String line = in.readLine();

			/* skip until we are inside head */
			if (!read && line.indexOf("<head") >= 0) {
				read = true;
			}

			/* read all meta entries */
			if (read) {
				buffer.append(line);
				// Lines are joined with a space, so a meta tag split across lines still matches
				// the \s+ between its attributes.
				buffer.append(' ');
			}

			/* stop reading at the end of the head section */
			if (read && line.indexOf("</head") >= 0) {
				break;
			}
		}
		in.close();

		// Two patterns cover the two orders of http-equiv and content. Extra attributes in the tag
		// prevent a match.
		Pattern httpEquivFirstPattern = Pattern.compile(
				"<meta\\s+http-equiv=['\"]?content-type['\"]?\\s+content=['\"][a-z/\\-]*;\\s*charset=([^'\"]*)['\"]\\s*>",
				Pattern.CASE_INSENSITIVE);
		Pattern contentFirstPattern = Pattern.compile(
				"<meta\\s+content=['\"][a-z/\\-]*;\\s*charset=([^'\"]*)['\"]\\s+http-equiv=['\"]content-type['\"]\\s*>",
				Pattern.CASE_INSENSITIVE);

		Matcher m = httpEquivFirstPattern.matcher(buffer);
		if (m.find()) {
			return m.group(1);
		}

		m = contentFirstPattern.matcher(buffer);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	/**
	 * Read encoding from XML file using a simple RegEx. E.g. &lt;?xml
	 * encoding=…&gt;
	 */
	private static String readEncodingFromXMLTag(File temporaryFile) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(temporaryFile), "US-ASCII"));
		// Only the first line is searched, so the declaration has to be on line one.
		String line = in.readLine();
		in.close();
		if (line == null) {
			return null;
		}

		Pattern xmlEncodingPattern = Pattern.
				compile("encoding=['\"]([^'\"]*)");
		Matcher m = xmlEncodingPattern.matcher(line);
		if (m.find()) {
			return m.group(1);
		}

		return null;
	}

	private static String simpleCharsetCheck(
			File temporaryFile) throws IOException,	UnrecognizedCharsetException {
		/* only the first TESTBUFFER_LENGTH bytes are checked to limit memory use */
		final int TESTBUFFER_LENGTH = 1048576;

		FileInputStream in = new FileInputStream(temporaryFile);
		try {
			MappedByteBuffer buffer = in.getChannel().
					/* map at max first TESTBUFFER_LENGTH bytes */
					map(FileChannel.MapMode.READ_ONLY,
					0, Math.min(in.getChannel().size(), TESTBUFFER_LENGTH));
			/* Just in case, user forces loading the pages to memory. */
			if (!buffer.isLoaded()) {
				buffer.load();
			}

			String charset = "US-ASCII";
			try {
				for (;;) {
					// The loop ends through BufferUnderflowException at the end of the mapped
					// range. A multi-byte sequence cut off there still yields UTF-8.
					byte b = buffer.get();
					if ((b & 0x80) != 0) {
						/* UTF... */
						charset = "UTF-8";
						/* -> lead byte? */
						if ((b & 0x40) == 0) {
							throw new UnrecognizedCharsetException();
						}
						/* ... yes -> determine how many continuation bytes */
						int continuationBytes = -1;
						while ((b & 0x80) != 0) {
							// The compound shift narrows back to byte, dropping the top bit each
							// time, so the loop ends after at most 8 shifts.
							b <<= 1;
							continuationBytes++;
						}
						for (; continuationBytes > 0; continuationBytes--) {
							/* -> continuation byte? */
							if ((buffer.get() & 0xC0) != 0x80) {
								throw new UnrecognizedCharsetException();
							}
						}
					}
				}
			} catch (BufferUnderflowException e) {
				/* finished file -> deny exception as indicator */
			}
			return charset;
		} finally {
			in.close();
		}
	}
}
