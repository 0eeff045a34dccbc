package com.belbelio.libs.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable slash-separated path, absolute if it starts with a slash. A path made from null
 * has no elements and no name.
 */
public class Path {

	private final boolean _absolute;

	private final List<String> _elements;

	/**
	 * Creates the path of a string, which may be null.
	 */
	public Path(String path) {
		this(path != null && path.startsWith("/"),
				PathUtils.getElementList(path == null ? "" : path));
	}

	private Path(boolean absolute, List<String> elements) {
		_absolute = absolute;
		_elements = elements;
	}

	/**
	 * Returns the last element, or null if there is none.
	 */
	public String getName() {
		return _elements.isEmpty() ? null : _elements.get(_elements.size() - 1);
	}

	/**
	 * Returns the last element without its extension, or null if there is none.
	 */
	public String getBasename() {
		String name = getName();
		return name == null ? null : PathUtils.removeExtension(name);
	}

	/**
	 * Returns the extension of the last element without the dot, or null if it has none.
	 */
	public String getExtension() {
		String name = getName();
		if (name == null) {
			return null;
		}
		String basename = PathUtils.removeExtension(name);
		return basename.length() == name.length() ? null : name.substring(basename.length() + 1);
	}

	/**
	 * Returns the path without its first element.
	 */
	public Path removeFirstElement() {
		if (_elements.isEmpty()) {
			return this;
		}
		return new Path(_absolute, new ArrayList<String>(_elements.subList(1, _elements.size())));
	}

	/**
	 * Returns the path as a string, with a leading slash if it is absolute.
	 */
	public String asString() {
		StringBuffer result = new StringBuffer();
		if (_absolute) {
			result.append('/');
		}
		for (int i = 0; i < _elements.size(); i++) {
			if (i > 0) {
				result.append('/');
			}
			result.append(_elements.get(i));
		}
		return result.toString();
	}
}
