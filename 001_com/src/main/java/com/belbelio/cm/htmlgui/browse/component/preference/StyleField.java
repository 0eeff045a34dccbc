/*
 * Builds and manages the preferences section that edits the "userStyle" style and the "theme"
 * preference. The constructor derives color fields and a map of plain string properties from the
 * default style's keys, then adds two font fields, an apply button and a theme selector to one
 * FormContainer. init snapshots the current style and theme; reset, restoreDefault and the apply
 * button all refill the fields through initializeFields. store builds a new Style from that
 * snapshot plus the field values and writes both preferences back. render emits the theme row, a
 * font fieldset and the modifiable colors two to a row.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.component.ColorField;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.FontField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.FormContainer;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Theme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * User preference field, which allows to select
 * the user style.
 */
@SuppressWarnings("unchecked")
public class StyleField extends PreferenceField implements SubmitButtonListener {
    /**
     * Style property keys read by initializeFields and written by store; BASE_FONT and CODE_FONT
     * are instead the names of the two font fields and their labels.
     */
    public static final String BASE_FONT_SIZE = "baseFontSize";
    private static final String BASE_FONT = "baseFont";
    private static final String BASE_FONT_FAMILY = "baseFontFamily";
    private static final String CODE_FONT = "codeFont";
    private static final String CODE_FONT_FAMILY = "codeFontFamily";
    private static final String CODE_FONT_SIZE = "codeFontSize";

    /**
     * Not edited directly: store derives these two sizes from the base font size.
     */
    private static final String HEADING_FONT_SIZE = "headingFontSize";
    private static final String INFO_FONT_SIZE = "infoFontSize";
    /**
     * Legends of the two fieldsets that render draws around the font and color fields.
     */
    private static final LocalizedString COLORS =
        new LocalizedMessage("preferences_group_colors", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString FONTS =
        new LocalizedMessage("preferences_group_fonts", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Set in init to whether "userStyle" is not fixed; while false, the lifecycle methods and
     * render do nothing.
     */
    private boolean _isVisible;
    /**
     * Holds every sub-field and is added to the form only in init when visible; buttonPressed
     * validates it before applying a theme.
     */
    private final FormContainer _container = new FormContainer("styles");
    private final EnumField _themeField;
    /**
     * Color fields in key-sorted order, which is also the order render lays them out.
     */
    private final List _colorFields = new ArrayList();
    /**
     * Non-color, non-font properties keyed by name; initializeFields refreshes the values and
     * store writes them back, so they pass through without an input field.
     */
    private final HashMap _stringProperties = new HashMap();
    private final Field _baseFontField;
    private final Field _codeFontField;
    /**
     * Snapshot taken in init; reset returns to it, and store starts from a copy of it so that keys
     * without a field keep their values.
     */
    private Style _initialStyle;
    private String _initialThemeName;
    private SubmitButton _applyThemeButton;

    /**
     * Colors whose fields are created modifiable; render shows only these, while the other color
     * fields are still stored.
     */
    private static final List USER_COLORS = Arrays.asList(
        new String[] {
            "backgroundColor",
            "browserColor",
            "dialogBackgroundColor",
            "editLinkColor",
            "errorColor",
            "infoColor",
            "entryBackgroundColor0",
            "rollOverEntryBackgroundColor",
            "selectionBackgroundColor",
            "selectionColor"
        }
    );

    /** {@link PreferenceField#PreferenceField(UserPreferences)
                                                Documented in superclass } */
    public StyleField(final UserPreferences preferences) {
        super(preferences);

        // The default style's keys decide which fields exist; sorting them gives a stable color
        // order.
        final Style defaultStyle = (Style) getPreferences().getDefaultValue("userStyle", false);
        final List properties = new ArrayList(defaultStyle.getPropertyKeys());

        Collections.sort(properties);

        for (final Iterator it = properties.iterator(); it.hasNext(); ) {
            final String key = (String) it.next();

            // A key is classified by its default value, so a value starting with "#" produces a
            // color field.
            if (isColor(defaultStyle, key)) {
                final boolean isUserColor = isUserConfigurableColor(defaultStyle, key);
                final ColorField field = new ColorField(
                    key,
                    new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer"),
                    isUserColor
                );

                _container.add(field);
                _colorFields.add(field);
            } else if (isString(defaultStyle, key)) {
                // A null placeholder that initializeFields fills before store reads it.
                _stringProperties.put(key, null);
            }
        }

        // The current style seeds the font fields; init later overwrites them through
        // initializeFields.
        final Style style = (Style) getPreferences().get("userStyle");

        _baseFontField = new FontField(
            BASE_FONT,
            new LocalizedMessage(BASE_FONT, "com.belbelio.cm.htmlgui.browse.localizer"),
            style.getProperty(BASE_FONT_FAMILY),
            style.getProperty(BASE_FONT_SIZE)
        );
        _container.add(_baseFontField);

        _codeFontField = new FontField(
            CODE_FONT,
            new LocalizedMessage(CODE_FONT, "com.belbelio.cm.htmlgui.browse.localizer"),
            style.getProperty(CODE_FONT_FAMILY),
            style.getProperty(CODE_FONT_SIZE)
        );
        _container.add(_codeFontField);

        // One selection item per installed theme, with the theme name as the value and its title
        // as the label.
        final List themes = SystemInfo.getInstance().getThemeManager().getThemes();
        final List items = new ArrayList(themes.size());

        for (final Iterator it = themes.iterator(); it.hasNext(); ) {
            final Theme theme = (Theme)it.next();

            items.add(new StringSelectionItem(theme.getName(), theme.getTitle(), null));
        }

        _applyThemeButton = new SubmitButton("applyThemeButton");
        // Clicks on the apply button are handled by buttonPressed below.
        _applyThemeButton.addSubmitButtonListener(this);
        _container.add(_applyThemeButton);

        _themeField = new EnumField(
            "theme",
            new LocalizedMessage("current_theme", "com.belbelio.cm.htmlgui.browse.localizer"),
            items
        );
        _themeField.setRequired(true);
        _themeField.setWidth(54);
        _themeField.setWantsTableCellRendering(true);
        _themeField.setMagicSubmit(true);

        _container.add(_themeField);
    }

    /** {@link PreferenceField#init(Form)
                                   Documented in superclass } */
    public void init(final Form container) {
        final UserPreferences preferences = getPreferences();

        // A fixed style hides the whole section, and then the container is never added to the
        // form.
        _isVisible = !preferences.isFixed("userStyle");

        _initialStyle = (Style) preferences.get("userStyle");

        _initialThemeName = (String) getPreferences().get("theme");

        if (_isVisible) {
            initializeFields(_initialStyle, _initialThemeName);

            container.add(_container);
        }
    }

    /** {@link PreferenceField#reset(RequestContext)
                                   Documented in superclass } */
    public void reset(final RequestContext context) {
        if (_isVisible) {
            // Refills the fields from the snapshot, validates them, then stores, so the
            // preferences end up equal to the values captured in init.
            initializeFields(_initialStyle, _initialThemeName);
            _container.validateInput();

            store(context);
        }
    }

    /** {@link PreferenceField#restoreDefault(RequestContext)
                               Documented in superclass } */
    public final void restoreDefault(final RequestContext context) {
        if (_isVisible) {
            final UserPreferences preferences = getPreferences();
            // Only the fields are refilled; nothing is written to the preferences until store
            // runs.
            final Style defaultStyle = (Style) preferences.getDefaultValue("userStyle", true);
            final String defaultThemeName = (String) preferences.getDefaultValue("theme", true);

            initializeFields(defaultStyle, defaultThemeName);
        }
    }

    /** {@link PreferenceField#store(RequestContext)
                                   Documented in superclass } */
    public void store(final RequestContext context) {
        if (_isVisible) {
            final UserPreferences preferences = getPreferences();
            // Starting from the snapshot keeps any property that no field or map entry covers.
            final Style style = new Style(_initialStyle);

            // copy colors
            for (final Iterator it = _colorFields.iterator(); it.hasNext(); ) {
                final ColorField field = (ColorField) it.next();

                style.setProperty(field.getName(), (String) field.getFieldValue());
            }

            // copy properties that are no colors
            for (final Iterator it = _stringProperties.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry entry = (Map.Entry) it.next();

                // String properties are written back with whatever values initializeFields last
                // loaded.
                style.setProperty((String) entry.getKey(), (String) entry.getValue());
            }

            FontField.Font font = (FontField.Font) _baseFontField.getFieldValue();

            style.setProperty(BASE_FONT_FAMILY, font.getFamily());

            final String baseFontSize = font.getSize();
            // Derived sizes keep the base unit and round to the nearest integer: a base of "12px"
            // gives 12*89+50=1118, /100=11, so "11px", and 12*111+50=1382, /100=13, so "13px".
            final String infoFontSize = getRelativeSize(baseFontSize, 89);
            final String headingFontSize = getRelativeSize(baseFontSize, 111);

            style.setProperty(BASE_FONT_SIZE, baseFontSize);
            style.setProperty(INFO_FONT_SIZE, infoFontSize);
            style.setProperty(HEADING_FONT_SIZE, headingFontSize);

            font = (FontField.Font) _codeFontField.getFieldValue();

            style.setProperty(CODE_FONT_FAMILY, font.getFamily());
            style.setProperty(CODE_FONT_SIZE, font.getSize());

            preferences.set("userStyle", style);

            final String themeName = (String) _themeField.getFieldValue();
            final Theme theme =
                SystemInfo.getInstance().getThemeManager().getTheme(themeName);

            preferences.set("theme", themeName);

            // Reference comparison: the live session theme changes only when these preferences are
            // the current session's own.
            if (preferences == SessionData.getInstance().getPreferences()) {
                // update session theme only if we are in the *current* session!
                SessionData.getInstance().setTheme(theme);
            }
        }
    }

    /** {@link PreferenceField#isVisible() isVisible()} */
    public boolean isVisible() {
        return _isVisible;
    }

    /** {@link PreferenceField#render(RequestContext, HtmlWriter)
                                   Documented in superclass } */
    public void render(
        final RequestContext context,
        final HtmlWriter out
    ) throws IOException {
        if (_isVisible) {
            // The theme selector and the apply button share one table row.
            out.writeln("<table style='margin: 0.5em 0 0.5em 0'>");
            out.writeln("<tr class='input-row'>");
            _themeField.render(context, out);
            out.writeln("<td>");
            Html.renderMagicButton(
                context,
                out,
                _applyThemeButton,
                BrowseUtil.getLocalText(
                    context,
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    "button_apply_theme"
                )
            );
            out.writeln("</td></tr></table>");

            Html.renderFieldSetStart(out, context.getPreferredLocales(), FONTS, null);

            out.write("<table>");

            out.write("<tr>");
            _baseFontField.render(context, out);

            // Spacer cell that separates the two font fields and the two colors of a row.
            String DIVIDER = "<td style='width:5em'> </td>";

            out.write(DIVIDER);
            _codeFontField.render(context, out);
            out.write("</tr>\n");

            out.write("</table>");
            Html.renderFieldSetEnd(out);

            Html.renderVerticalSpacing(out);

            Html.renderFieldSetStart(out, context.getPreferredLocales(), COLORS, null);

            out.write("<table>");

            // Only modifiable colors are shown, two per row: a field in even position opens the
            // row and is followed by the divider, and the next one closes it.
            boolean even = true;

            for (final Iterator it = _colorFields.iterator(); it.hasNext(); ) {
                final ColorField field = (ColorField) it.next();

                if (field.isModifiable()) {
                    out.write(even ? "<tr>" : "");
                    field.render(context, out);
                    out.write(even ? DIVIDER : "</tr>\n");

                    even = !even;
                }
            }

            out.write("</table>");
            Html.renderFieldSetEnd(out);
        }
    }

    /** {@link SubmitButtonListener#buttonPressed(SubmitButtonEvent)
                               Documented in super interface } */
    public void buttonPressed(final SubmitButtonEvent event) throws IOException {
        // With any other event value, and only if all fields validate, the selected theme's style
        // and name are loaded into the fields; nothing is persisted until store.
        if (!"go nps".equals(event.getValue()) && _container.validateInput()) {
            final String themeName = (String)_themeField.getFieldValue();
            final Theme theme =
                SystemInfo.getInstance().getThemeManager().getTheme(themeName);
            final Style style = new Style(theme.getStyle());

            initializeFields(style, themeName);
        }
    }

    /**
     * Shared by init, reset, restoreDefault and buttonPressed, this sets every color field, string
     * property, font field and the theme selector from the given style and theme name.
     */
    private void initializeFields(
        final Style style,
        final String themeName
    ) {
        // copy colors
        for (final Iterator it = _colorFields.iterator(); it.hasNext(); ) {
            final ColorField field = (ColorField) it.next();

            field.setFieldValue(style.getProperty(field.getName()));
        }

        // copy properties that are no colors
        for (final Iterator it = _stringProperties.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) it.next();

            entry.setValue(style.getProperty((String) entry.getKey()));
        }

        _baseFontField.setFieldValue(
            new FontField.Font(
                style.getProperty(BASE_FONT_FAMILY),
                style.getProperty(BASE_FONT_SIZE)
            )
        );

        _codeFontField.setFieldValue(
            new FontField.Font(
                style.getProperty(CODE_FONT_FAMILY),
                style.getProperty(CODE_FONT_SIZE)
            )
        );

        _themeField.setFieldValue(themeName);
    }

    /**
     * Splits the size into its digit characters and all other characters, scales the number by
     * percent with rounding, and reattaches the other characters as the unit. With no digits at
     * all, Integer.parseInt fails with a NumberFormatException.
     */
    private String getRelativeSize(final String fontSize, final int percent) {
        final StringBuffer value = new StringBuffer();
        final StringBuffer unit = new StringBuffer();
        for (int i = 0; i < fontSize.length(); i++) {
            final char letter = fontSize.charAt(i);
            if (Character.isDigit(letter)) {
                value.append(letter);
            } else {
                unit.append(letter);
            }
        }
        final int size = Integer.parseInt(value.toString());
        final int newSize = (size * percent + 50) / 100;
        return new StringBuffer()
                .append(newSize)
                .append(unit.toString())
                .toString();
    }

    private boolean isUserConfigurableColor(final Style style, final String key) {
        return isColor(style, key) && USER_COLORS.contains(key);
    }

    private boolean isColor(final Style style, final String key) {
        final String value = style.getProperty(key);

        return (value != null) && value.startsWith("#");
    }

    /**
     * Font-related keys such as "baseFontSize" contain "Font", so they are excluded here because
     * the font fields and store's derived sizes cover them.
     */
    private boolean isString(final Style style, final String key) {
        return !isColor(style, key) && (key.indexOf("Font") == -1);
    }


}
