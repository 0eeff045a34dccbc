/*
 * Implements Theme with constant answers for tests: getImageUri only prefixes "/themes/mock/", so
 * "ok.gif" becomes "/themes/mock/ok.gif", getStyleSheetTemplate is a path relative to the working
 * directory, and getTitle and getStyle build new objects on every call.
 */
package com.belbelio.libs.page.test;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.page.Theme;

import java.io.File;
import java.util.HashMap;

/**
 * A theme with fixed values for tests: name "mock", images under "/themes/mock/", an empty
 * style.
 */
public class MockTheme implements Theme {

    public String getName() {
        return "mock";
    }

    public boolean useCheckedStyle() {
        return false;
    }

    public LocalizedString getTitle() {
        return new LocalizedText("Mock");
    }

    public String getImageUri(String shortImageName) {
        return "/themes/mock/" + shortImageName;
    }

    public File getStyleSheetTemplate() {
        return new File("style.css");
    }

    public Style getStyle() {
        return new Style(new HashMap());
    }
}
