/*
 * Checks which theme ThemeManager.getTheme returns for a missing, an unknown and a known name.
 * setUp writes two theme directories, classic and dark, each holding a small index.xml, into a
 * fresh temporary directory, and the test hands the manager a servlet context that resolves to
 * that directory. tearDown deletes each index.xml, then each theme directory, then the base, since
 * File.delete removes only empty directories.
 */
package com.belbelio.libs.page;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import junit.framework.TestCase;

import org.springframework.mock.web.MockServletContext;

/**
 * Tests which theme {@link ThemeManager#getTheme(String)} falls back to.
 */
public class ThemeManagerTest extends TestCase {

    private File _base;

    protected void setUp() throws IOException {
        // createTempFile only reserves a unique name; deleting the file right away frees that name
        // so that mkdirs in writeTheme can create a directory there.
        _base = File.createTempFile("themes", "");
        _base.delete();
        writeTheme("classic");
        writeTheme("dark");
    }

    protected void tearDown() {
        File[] themes = _base.listFiles();
        for (int i = 0; i < themes.length; i++) {
            new File(themes[i], "index.xml").delete();
            themes[i].delete();
        }
        _base.delete();
    }

    private void writeTheme(String name) throws IOException {
        File directory = new File(_base, name);
        directory.mkdirs();
        FileWriter out = new FileWriter(new File(directory, "index.xml"));
        out.write("<theme><title>" + name + "</title><guiStyle><baseFontSize>12</baseFontSize>"
                + "</guiStyle><checked>false</checked></theme>");
        out.close();
    }

    public void testMissingOrUnknownNameGivesConfiguredDefaultTheme() throws IOException {
        ThemeManager manager = new ThemeManager();
        manager.setServletContext(new MockServletContext() {
            // Every path, the base directory "/themes" included, resolves to the temporary
            // directory.
            public String getRealPath(String path) {
                return _base.getPath();
            }
        });
        manager.setThemeBaseDirectory("/themes");
        manager.setDefaultThemeName("dark");
        manager.afterPropertiesSet();

        assertEquals("dark", manager.getTheme(null).getName());
        assertEquals("dark", manager.getTheme("unknown").getName());
        assertEquals("classic", manager.getTheme("classic").getName());
    }
}
