package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.i18n.LocalizedMessage;

import java.util.List;

/**
 * An interface that grants access to CMS templates for
 * looking up localization strings.
 */
public class LocalizerTool extends AbstractTool {
    private final List _locales;
    private final String _baseName;

    /**
     * Each get builds a new LocalizedMessage for the key, so every lookup is resolved again
     * against these locales.
     */
    LocalizerTool(String localizerBaseName, List preferredLocales) {
        super("Localizer " + localizerBaseName);
        _locales = preferredLocales;
        _baseName = localizerBaseName;
    }

    /**
     * Returns the interpolation for key.
     *
     * @param key the key to obtain the value for
     * @return the interpolation
     */
    public String get(String key) {
        logGetter(key);
        final LocalizedMessage m = new LocalizedMessage(key, _baseName);
        return m.get(_locales);
    }
}
