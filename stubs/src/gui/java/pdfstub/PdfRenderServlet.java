// Stand-in for outside code that cannot be had here: the external PDF rendering service that the
// GUI's PDF pages (fopper) post to. It is not that service: it renders no style sheet, only the
// text of the source as plain lines.
package pdfstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a POST with the parameter <code>srcUrl</code> (and the style sheet URL
 * <code>xslUrl</code>, which is not applied) with a PDF document of the text of the source: the
 * source is fetched from its URL, its markup dropped, and its text set in lines of Helvetica,
 * 50 lines a page. A source that cannot be fetched is answered with 502 and the reason as plain
 * text.
 */
public class PdfRenderServlet extends HttpServlet {

	private static final int LINE_LENGTH = 90;

	private static final int LINES_PER_PAGE = 50;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String srcUrl = request.getParameter("srcUrl");
		String source;
		try {
			source = fetch(srcUrl);
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write("Cannot read the source " + srcUrl + ": " + e);
			return;
		}
		byte[] pdf = render(lines(source));
		response.setContentType("application/pdf");
		response.setContentLength(pdf.length);
		OutputStream out = response.getOutputStream();
		out.write(pdf);
		out.close();
	}

	private static String fetch(String url) throws IOException {
		if (url == null) {
			throw new IOException("no srcUrl given");
		}
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the text of an HTML or XML source in lines of at most {@link #LINE_LENGTH}
	 * characters: the head and scripts are dropped, block ends become line ends, other tags go.
	 */
	static List lines(String source) {
		String text = source.replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1>", "")
				.replaceAll("(?i)<(br|/p|/div|/h[1-6]|/li|/tr|/dt|/dd|/title)[^>]*>", "\n")
				.replaceAll("<[^>]*>", "")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&nbsp;", " ").replace("&amp;", "&");
		List lines = new ArrayList();
		String[] paragraphs = text.split("\n");
		for (int i = 0; i < paragraphs.length; i++) {
			String rest = paragraphs[i].trim().replaceAll("\\s+", " ");
			while (rest.length() > LINE_LENGTH) {
				int cut = rest.lastIndexOf(' ', LINE_LENGTH);
				cut = cut > 0 ? cut : LINE_LENGTH;
				lines.add(rest.substring(0, cut));
				rest = rest.substring(cut).trim();
			}
			if (rest.length() > 0) {
				lines.add(rest);
			}
		}
		return lines;
	}

	/**
	 * Writes a PDF document (one page for no lines) with the lines, in ISO-8859-1 (other
	 * characters become '?').
	 */
	static byte[] render(List lines) throws IOException {
		int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
		List objects = new ArrayList();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuffer kids = new StringBuffer();
		for (int p = 0; p < pages; p++) {
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < pages; p++) {
			StringBuffer stream = new StringBuffer("BT /F1 11 Tf 14 TL 50 800 Td\n");
			for (int i = p * LINES_PER_PAGE; i < Math.min(lines.size(), (p + 1) * LINES_PER_PAGE); i++) {
				String line = ((String) lines.get(i)).replace("\\", "\\\\").replace("(", "\\(")
						.replace(")", "\\)");
				stream.append('(').append(line).append(") Tj T*\n");
			}
			stream.append("ET");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>");
			objects.add("<< /Length " + stream.toString().getBytes("ISO-8859-1").length + " >>\nstream\n"
					+ stream + "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.size();
			out.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes("ISO-8859-1"));
		}
		int xref = out.size();
		StringBuffer tail = new StringBuffer("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < offsets.length; i++) {
			tail.append(String.format("%010d 00000 n \n", Integer.valueOf(offsets[i])));
		}
		tail.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		out.write(tail.toString().getBytes("ISO-8859-1"));
		return out.toByteArray();
	}
}
