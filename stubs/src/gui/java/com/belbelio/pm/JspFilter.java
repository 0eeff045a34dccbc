// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.user.Authorizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Delivers the portal's documents: each request below the filter's mapping asks the document
 * source for the document at the requested path (the path within the web application), checks
 * the authorizer and writes the document out, text in the output encoding of the document
 * manager. A document whose path ends in <code>.jsp</code> is stored below the JSP directory
 * and dispatched to, so that the container runs it. Init parameters: <code>documentSource</code>,
 * <code>documentManager</code> and (optional) <code>authorizer</code>, the names of the beans of
 * the root application context; <code>jspDirectory</code>, the folder of the web application
 * for the JSP documents (a path the container's JSP servlet serves).
 */
public class JspFilter implements Filter {

	private DocumentSource _documentSource;

	private AbstractDocumentManager _documentManager;

	private Authorizer _authorizer;

	private String _jspDirectory;

	private String _fsPrefix;

	/**
	 * Takes the document source, document manager and authorizer from the root application
	 * context.
	 *
	 * @param config the filter configuration with the init parameters
	 * @throws ServletException if a bean is missing
	 */
	public void init(FilterConfig config) throws ServletException {
		WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(
				config.getServletContext());
		_documentSource = (DocumentSource) context.getBean(config.getInitParameter("documentSource"));
		_documentManager = (AbstractDocumentManager) context.getBean(
				config.getInitParameter("documentManager"));
		String authorizer = config.getInitParameter("authorizer");
		_authorizer = authorizer == null ? null : (Authorizer) context.getBean(authorizer);
		_jspDirectory = config.getInitParameter("jspDirectory");
		_fsPrefix = config.getServletContext().getRealPath(_jspDirectory);
	}

	/**
	 * Does nothing.
	 */
	public void destroy() {
	}

	/**
	 * @return the file system folder of the JSP documents; a document at path p is stored at
	 *         this folder followed by p
	 */
	protected String getFsPrefix() {
		return _fsPrefix;
	}

	/**
	 * Handles the request; a path that names a directory is redirected to the file the source
	 * names for it, a path that names no document is answered with 404.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		try {
			handleRequest(req, res, chain);
		} catch (DirectoryRequestException e) {
			String directory = e.getDirectoryPath();
			res.sendRedirect(req.getContextPath() + directory + (directory.endsWith("/") ? "" : "/")
					+ e.getFileName());
		} catch (DocumentNotFoundException e) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getPath());
		} catch (PortalException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Delivers the document of the requested path.
	 *
	 * @param req the request
	 * @param res the response
	 * @param chain the rest of the filter chain (not used: every path below the mapping is a
	 *        document)
	 * @throws DocumentNotFoundException if the path names no document
	 */
	protected void handleRequest(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
			throws IOException, PortalException, FileNotFoundException, ServletException {
		String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
		if (_authorizer != null && !_authorizer.isAuthorized(req, Collections.<String>emptySet())) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN, path);
			return;
		}
		Document document = _documentSource.getDocument(path);
		if (path.endsWith(".jsp")) {
			File file = new File(getFsPrefix() + path);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				copy(document.getInputStream(), out);
			} finally {
				out.close();
			}
			dispatch(req, res, new Path(_jspDirectory + path));
			return;
		}
		String mimeType = document.getMimeType();
		res.setDateHeader("Last-Modified", document.getLastModified());
		if (mimeType.startsWith("text/")) {
			res.setContentType(mimeType + ";charset=" + _documentManager.getOutputEncoding());
			Reader in = document.getReader();
			Writer out = res.getWriter();
			char[] buffer = new char[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
		} else {
			res.setContentType(mimeType);
			copy(document.getInputStream(), res.getOutputStream());
		}
	}

	/**
	 * Forwards the request to a resource of the web application.
	 *
	 * @param request the request
	 * @param response the response
	 * @param path the path of the resource within the web application
	 */
	protected void dispatch(HttpServletRequest request, HttpServletResponse response, Path path)
			throws ServletException, IOException {
		request.getRequestDispatcher(path.asString()).forward(request, response);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
