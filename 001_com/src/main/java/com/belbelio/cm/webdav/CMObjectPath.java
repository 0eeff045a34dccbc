package com.belbelio.cm.webdav;

/**
 * This class provides logical access to the logical parts of a resource path
 * within the CM studio. The path is split into three parts: parent, name, and
 * extension, see below for details.
 */
public class CMObjectPath {
	/**
	 * Portion of the path that identifies the parent. This is the part between
	 * the beginning of the path until the slash before the object's name. Might
	 * be null if object's name it directly below root.
	 */
	private String parent;
	
	/**
	 * Portion of the path between the last slash and the last dot. Null if
	 * the path ends with a slash.
	 */
	private String name;
	
	/**
	 * Portion of the path after the last dot of the name, without the dot.
	 * Null if the name contains no dot.
	 */
	private String extension;
	
	/**
	 * Creates a CMObjectPath from a path string. The path string must
	 * begin with a slash (/), but may or may not be terminated with one. The
	 * resource name (ie the part of the path after the last slash) is split
	 * at its last dot into name and extension. A dot directly following the
	 * last slash is not allowed.
	 * 
	 * @param path Path of a resource including a trailing slash (for folders)
	 * @throws IllegalArgumentException If the path does not begin with a slash
	 * 		or a dot directly follows the last slash.
	 */
	public CMObjectPath(String path) throws IllegalArgumentException {
		// Is this a path? Does it begin with a slash?
		if (path == null || path.length() == 0 || path.charAt(0) != '/')
			throw new IllegalArgumentException(
				"Path does not begin with slash: " + path);

		// Never negative, since the first character was checked to be a slash.
		int lastSlash = path.lastIndexOf('/');
		
		// If the last slash is not the leading one, there is a parent
		if (lastSlash > 0)
			parent = path.substring(0, lastSlash);
		
		// If it is not terminated with a slash
		if (lastSlash < path.length() - 1) {
			// Example: "/blog/alfred.text" gives parent "/blog", name "alfred", extension "text".
			// "/blog/" gives parent "/blog" with name and extension null. "/" leaves all three
			// null.
			name = path.substring(lastSlash + 1);
			
			// Any dot in name?
			int lastDot = name.lastIndexOf('.');
			// A name that is just "." has length 1, so no extension is set; the check below still
			// rejects it.
			if (lastDot != -1 && name.length() > 1)
				extension = name.substring(lastDot + 1);
			
			// Names starting with a dot, such as "/.hidden" or "/.x", are rejected.
			if (lastDot == 0)
				throw new IllegalArgumentException(
					"Must have character between " +
					" slash and dot: " + path);
			
			// Only the part after the last dot is the extension, so "a.b.c" gives name "a.b" and
			// extension "c".
			if (lastDot > 0)
				name = name.substring(0, lastDot);
		}
	}
	
	
	// getters /////////////////////////////////////////////////////////////////

	/**
	 * Returns that portion of the path that identifies the parent. This is the
	 * part between the beginning of the path until the slash before the
	 * object's name. Might be null if the object is directly below root.
	 */
	public String getParent() {
		return parent;
	}

	/**
	 * Returns name of the resource. This is the portion of the path between
	 * the last slash and the last dot. Null if the path ends with a slash.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the portion of the path after the last dot of the name, without
	 * the dot. Null if the name contains no dot.
	 */
	public String getExtension() {
		return extension;
	}
	
	/**
	 * Combines the object path portions to an absolute path. 
	 * 
	 * Returns "/" if neither parent nor name is present. A trailing slash of
	 * the original path is not kept.
	 * 
	 * <pre>
	 * String p = "/blog/alfred.text";<br/>
	 * String p2= new CMObjectPath(p).getPath();<br/>
	 * assert p.equals(p2);
	 * </pre>
	 * 
	 * @return the combined path, never null.
	 */
	public String getPath() {
		// The parent already starts with "/" and the name gets its own, so "/a/b.c" is rebuilt
		// exactly.
		if (parent == null && name == null)
			return "/";
		else
			return (parent != null ? parent : "") +
			( (name != null) ? ("/" + name) : "") + 
			( (extension != null) ? ("." + extension) : "");
	}
	
	/**
	 * Returns the path (see {@link CMObjectPath#getPath()}).
	 */
	public String toString() {
		return getPath();
	}
}
