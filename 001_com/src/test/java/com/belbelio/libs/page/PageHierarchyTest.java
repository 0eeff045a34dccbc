/*
 * Checks how Page names the components in its tree and links inner pages to a top level page,
 * using a private EmptyPage whose render does nothing. Qualified names join the component names
 * with dots from the page down. A page refuses to name a component outside its tree, and
 * containers and constructors refuse duplicate names and names containing the separator.
 */
package com.belbelio.libs.page;

import junit.framework.TestCase;

/**
 * Names of the components in a page's tree, and the inner pages of a top level page. The pages
 * are EmptyPage instances.
 */
public class PageHierarchyTest extends TestCase {

    public void testComponentNames() {
        Page page = new EmptyPage(this, "p");
        Form form = new Form("f");
        FormContainer container = new FormContainer("c");
        SubmitButton button = new SubmitButton("b");
        container.add(button);
        form.add(container);
        page.add(form);

        // The page's own name is not part of the qualified name: the form is just f, and the
        // button is f.c.b.
        assertEquals("f.c.b", page.getFullyQualifiedName(button));
        assertEquals("f", page.getFullyQualifiedName(form));
        // A new button with the same simple name is not the one in the tree, so the lookup goes by
        // instance, not by name.
        try {
            page.getFullyQualifiedName(new SubmitButton("b"));
            fail("component outside the tree named");
        } catch (InvalidComponentHierarchyException expected) {
        }
        // Names must be unique within a container, so a second c in the form is refused.
        try {
            form.add(new FormContainer("c"));
            fail("name used twice");
        } catch (IllegalArgumentException expected) {
        }
        // A dot in a name is refused, because it separates the parts of qualified names.
        try {
            new Form("f.g");
            fail("separator in a name");
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testInnerPages() {
        Page outer = new EmptyPage(this, "o");
        Page inner = new EmptyPage(this, "i");
        assertSame(outer, outer.getTopLevelPage());
        // The full name is the page name followed by an underscore and more, while the help key is
        // the plain name.
        assertTrue(outer.getFullName().startsWith("o_"));
        assertEquals("o", outer.getOnlineHelpKey());
        assertFalse(outer.isSessionSingleton());

        // Setting the top level page registers the inner page's full name with the outer page.
        inner.setTopLevelPage(outer);
        assertSame(outer, inner.getTopLevelPage());
        assertTrue(outer.getInnerPageNames().contains(inner.getFullName()));
        try {
            // null is refused, while a page with no outer page set is its own top level page.
            inner.setTopLevelPage(null);
            fail("null top level page set");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static class EmptyPage extends Page {

        private final PageHierarchyTest test;

        EmptyPage(PageHierarchyTest test, String name) {
            super(name);
            this.test = test;
        }

        /**
         * Renders nothing; the tests only need a concrete page with a name.
         */
        protected void render(RequestContext context, HtmlWriter out) {
        }
    }
}
