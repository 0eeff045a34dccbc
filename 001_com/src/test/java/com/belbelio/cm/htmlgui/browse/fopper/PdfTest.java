/*
 * Creates the PDF of /about as root, downloads it from /about_pdf and checks its content type,
 * header and text, then updates it and downloads it again. pdf selects the PDF object and returns
 * what its Download menu item sends.
 */
package com.belbelio.cm.htmlgui.browse.fopper;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import junit.framework.TestCase;

/**
 * Creating the PDF document of an object and updating it from its source, through the PDF
 * rendering service (the stand-in servlet /pdfservice).
 */
public class PdfTest extends TestCase {

    private static String pdf(BrowseUser user) throws Exception {
        user.select("/about_pdf");
        return user.menu("Download");
    }

    public void testAPdfIsCreatedAndUpdated() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.select("/about");
        assertTrue(root.menu("Create PDF").indexOf("<h1>Create PDF</h1>") >= 0);
        assertEquals("", BrowseUser.errors(root.submit("okButton", new String[0], null)));
        String pdf = pdf(root);
        assertEquals("application/pdf", root.contentType());
        // "(About us) Tj" is the PDF operator that shows that text, so the document holds the
        // source's title.
        assertTrue(pdf.startsWith("%PDF-") && pdf.indexOf("(About us) Tj") >= 0);

        root.select("/about_pdf");
        assertTrue(root.menu("Update PDF").indexOf("<h1>Update PDF</h1>") >= 0);
        assertEquals("", BrowseUser.errors(root.submit("okButton", new String[0], null)));
        // After the update only the header is checked, showing the object still downloads as a
        // PDF.
        assertTrue(pdf(root).startsWith("%PDF-"));
    }
}
