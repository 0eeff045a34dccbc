/*
 * Checks PathUtils on plain string paths: getAbsolutePath resolves "." and ".." against a
 * directory, getRelativePath walks from a document to a target, and extractPrefixElements splits
 * leading elements off a path.
 */
package com.belbelio.libs.util;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Resolving paths against a directory, relative paths from a document, and prefix elements.
 */
public class PathUtilsTest extends TestCase {

	public void testAbsolutePath() {
		assertEquals("/a/b/img/x.png", PathUtils.getAbsolutePath("/a/b", "img/x.png"));
		assertEquals("/a/c/x.png", PathUtils.getAbsolutePath("/a/b", "./../c/x.png"));
		assertEquals("/c/x", PathUtils.getAbsolutePath("/a/b", "/c/./d/../x"));
		try {
			// From "/a" the first ".." reaches the root and the second would climb above it, which
			// must throw.
			PathUtils.getAbsolutePath("/a", "../../x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	public void testRelativePath() {
		assertEquals("img/x.png", PathUtils.getRelativePath("/a/b/page", "/a/b/img/x.png"));
		assertEquals("../c/x", PathUtils.getRelativePath("/a/b/page", "/a/c/x"));
		// The last element of the base, "page", is taken as the document, so the walk starts in
		// /a/b and reaching /a/b itself needs "../b".
		assertEquals("../b", PathUtils.getRelativePath("/a/b/page", "/a/b"));
		assertEquals("x", PathUtils.getRelativePath("/a/b/", "/a/b/x"));
		assertEquals("a/x", PathUtils.getRelativePath("/", "/a/x"));
	}

	public void testExtractPrefixElements() {
		assertEquals(Arrays.asList(new String[] {"t", "0", "/a/b.html"}),
				Arrays.asList(PathUtils.extractPrefixElements("/t/0/a/b.html", 2)));
		// With one element requested, the rest of "/page" is the empty string.
		assertEquals(Arrays.asList(new String[] {"page", ""}),
				Arrays.asList(PathUtils.extractPrefixElements("/page", 1)));
		try {
			// "/t/" holds only one element, so asking for two throws.
			PathUtils.extractPrefixElements("/t/", 2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
