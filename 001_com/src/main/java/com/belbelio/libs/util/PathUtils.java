package com.belbelio.libs.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for slash-separated paths, such as the paths of CM objects.
 */
public class PathUtils {

	private PathUtils() {
	}

	/**
	 * Returns the non-empty elements of a path, e.g. <code>[a, b]</code> for <code>/a//b/</code>.
	 */
	public static List<String> getElementList(String path) {
		List<String> result = new ArrayList<String>();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				result.add(parts[i]);
			}
		}
		return result;
	}

	/**
	 * Returns the path without its last element: <code>/a/b</code> for <code>/a/b/c</code>,
	 * <code>/</code> for <code>/a</code>, and null for the root or a path without a slash.
	 */
	public static String getParentPath(String path) {
		int i = path.lastIndexOf('/');
		if (i < 0 || path.length() == 1) {
			return null;
		}
		return i == 0 ? "/" : path.substring(0, i);
	}

	/**
	 * Removes the extension of the last path element: <code>/a/b</code> for
	 * <code>/a/b.html</code>. A dot in a directory name or at the start of the last element does
	 * not start an extension.
	 */
	public static String removeExtension(String path) {
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/') + 1) {
			return path.substring(0, dot);
		}
		return path;
	}

	/**
	 * Splits off the first <code>n</code> elements of a path. The result has <code>n + 1</code>
	 * entries, the last being the rest of the path with its leading slash, e.g.
	 * <code>[t, 0, /a/b.html]</code> for <code>/t/0/a/b.html</code> and <code>n = 2</code>. The
	 * rest is empty if the path ends after the <code>n</code>th element.
	 *
	 * @throws IllegalArgumentException if the path has fewer than <code>n</code> elements
	 */
	public static String[] extractPrefixElements(String path, int n) {
		String[] result = new String[n + 1];
		int pos = 0;
		for (int i = 0; i < n; i++) {
			while (pos < path.length() && path.charAt(pos) == '/') {
				pos++;
			}
			if (pos == path.length()) {
				throw new IllegalArgumentException(
						"Path '" + path + "' has fewer than " + n + " elements");
			}
			int end = path.indexOf('/', pos);
			if (end < 0) {
				end = path.length();
			}
			result[i] = path.substring(pos, end);
			pos = end;
		}
		result[n] = path.substring(pos);
		return result;
	}

	/**
	 * Resolves a path against a directory: an absolute path is only normalized, a relative one is
	 * appended to <code>directory</code>. The elements <code>.</code> and <code>..</code> are
	 * resolved, e.g. <code>/a/c/x.png</code> for <code>/a/b</code> and <code>../c/x.png</code>.
	 *
	 * @throws IllegalArgumentException if <code>..</code> leads above the root
	 */
	public static String getAbsolutePath(String directory, String path) {
		List<String> elements = path.startsWith("/")
				? new ArrayList<String>() : getElementList(directory);
		List<String> relative = getElementList(path);
		for (int i = 0; i < relative.size(); i++) {
			String element = relative.get(i);
			if (element.equals("..")) {
				if (elements.isEmpty()) {
					throw new IllegalArgumentException(
							"Path '" + path + "' leads above the root of '" + directory + "'");
				}
				elements.remove(elements.size() - 1);
			} else if (!element.equals(".")) {
				elements.add(element);
			}
		}
		return "/" + join(elements, 0, elements.size());
	}

	/**
	 * Returns the path that leads from the document <code>base</code> to the absolute path
	 * <code>path</code>, relative to the directory that contains <code>base</code> as a browser
	 * resolves links, e.g. <code>img/x.png</code> for <code>/a/b/page</code> and
	 * <code>/a/b/img/x.png</code>, or <code>../c/x</code> for <code>/a/c/x</code>.
	 */
	public static String getRelativePath(String base, String path) {
		List<String> baseDirectory = getElementList(base);
		if (!base.endsWith("/") && !baseDirectory.isEmpty()) {
			baseDirectory.remove(baseDirectory.size() - 1);
		}
		List<String> target = getElementList(path);
		int targetDirectorySize = Math.max(target.size() - 1, 0);
		int common = 0;
		while (common < baseDirectory.size() && common < targetDirectorySize
				&& baseDirectory.get(common).equals(target.get(common))) {
			common++;
		}
		StringBuffer result = new StringBuffer();
		for (int i = common; i < baseDirectory.size(); i++) {
			result.append("../");
		}
		result.append(join(target, common, target.size()));
		return result.toString();
	}

	private static String join(List<String> elements, int from, int to) {
		StringBuffer result = new StringBuffer();
		for (int i = from; i < to; i++) {
			if (i > from) {
				result.append('/');
			}
			result.append(elements.get(i));
		}
		return result.toString();
	}
}
