/*
 * Lets the user pick a color in a dialog subpage: entered() reads the incoming Color's hex value
 * into hue, saturation and brightness, and store() writes the chosen hex back into it and leaves
 * the page with it. In simple mode only a fixed hue-by-saturation grid is shown. Detailed mode
 * adds a palette of selectable fineness, a brightness column and editable RGB and HSB fields.
 * Every link a renderer writes carries h, s, b or p request parameters, which the link button
 * listeners read back and pass to update(). update() is the only method that sets the shared
 * current HSB values, the current hex string and all six fields, so initForm() must have created
 * those fields before it runs.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.DialogLayout;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;
import com.belbelio.libs.page.SubmitButtonEvent;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ColorChooserPage extends GuiSubpage {
    private static final String LOCALIZER_BASE_NAME =
            "com.belbelio.cm.htmlgui.browse.component.Components";

    /**
     * Request parameter names: the renderers put them into anchor arguments and the button
     * listeners read them back, so both sides must use these constants.
     */
    private static final String ARGUMENT_HUE = "h";
    private static final String ARGUMENT_SATURATION = "s";
    private static final String ARGUMENT_BRIGHTNESS = "b";
    private static final String ARGUMENT_PALETTE = "p";

    /**
     * Carries the dialog title (the label) and a hex color value of the form "#rrggbb"; store()
     * overwrites the value and hands the same object back through leave().
     */
    static class Color extends BasicInputData {
        private LocalizedString _label;
        private String _value;

        Color(LocalizedString label, String value) {
            super(null, Collections.EMPTY_LIST, false, null);
            _label = label;
            _value = value;
        }

        public LocalizedString getLabel() {
            return _label;
        }

        public String getValue() {
            return _value;
        }

        void setValue(String value) {
            _value = value;
        }

        public String toString() {
            return "Color[" + _value + "]";
        }
    }

    /**
     * Step sizes of a palette grid in HSB units: hue in degrees, saturation and brightness in
     * percent.
     */
    private static class Palette {
        public final String _key;
        public final int _hueStep;
        public final int _saturationStep;
        public final int _brightnessStep;

        Palette(String key, int hueStep, int saturationStep,
                int brightnessStep) {
            _key = key;
            _hueStep = hueStep;
            _saturationStep = saturationStep;
            _brightnessStep = brightnessStep;
        }
    }

    /**
     * PALETTE_SIMPLE and PALETTE_LOW share the same steps; they differ by key and by identity, and
     * renderCell tests for PALETTE_SIMPLE by identity to add its extra gray column.
     */
    private static final Palette PALETTE_SIMPLE = new Palette("palette_simple",
            20, 10, 5);
    private static final Palette PALETTE_LOW = new Palette("palette_low",
            20, 10, 5);
    /**
     * Halves the hue and saturation steps, giving 36 hue columns and 21 saturation rows (0 to 100
     * in steps of 5) instead of 18 and 11.
     */
    private static final Palette PALETTE_HIGH = new Palette("palette_high",
            10, 5, 5);
    /**
     * Upper bounds of the integer HSB scales; getHSBColor divides by them to get the 0..1
     * fractions the color library uses, and entered() multiplies by them.
     */
    private static final int MAX_HUE = 360;
    private static final int MAX_SATURATION = 100;
    private static final int MAX_BRIGHTNESS = 100;

    private LinkButton _stepButton;
    private LinkButton _colorButton;
    private LinkButton _toggleButton;

    /**
     * Palette of the detailed view; set by the step button, defaults to PALETTE_LOW.
     */
    private Palette _palette;
    private Color _color;

    /**
     * Current color in integer HSB units; written only by update() and compared exactly against
     * grid cells to mark the selected one.
     */
    private int _currentHue;
    private int _currentSaturation;
    private int _currentBrightness;

    private IntegerField _redField;
    private IntegerField _greenField;
    private IntegerField _blueField;
    private IntegerBar _hueField;
    private IntegerBar _saturationField;
    private IntegerBar _brightnessField;

    /**
     * Hex form of the current color; store() sets it to null when validation fails, which hides
     * the selection marks and the current-color swatch.
     */
    private String _currentColorInHex;

    private boolean _isSimpleMode;

    /**
     * Starts in simple mode with the low palette; the dialog offers OK, cancel and close buttons.
     */
    public ColorChooserPage(String name) {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON | CLOSE_BUTTON);
        setLayout(new DialogLayout(false));
        _palette = PALETTE_LOW;
        _isSimpleMode = true;
    }

    /**
     * Creates the three link buttons and the six color fields; only the buttons are added here, so
     * the fields join the form only when the toggle switches to detailed mode.
     */
    protected void initForm() throws PageException, OifException {
        super.initForm();

        // stepButton: switches between the palettes
        _stepButton = new LinkButton("stepButton");
        _stepButton.addLinkButtonListener(new LinkButtonListener() {
            public void buttonPressed(LinkButtonEvent e) throws IOException {
                RequestContext context = e.getContext();
                RequestParameters params = context.getParameters();
                // A missing or unknown palette key falls through to PALETTE_HIGH.
                String detail = (String) params.get(ARGUMENT_PALETTE);
                if (PALETTE_SIMPLE._key.equals(detail)) {
                    _palette = PALETTE_SIMPLE;
                } else if (PALETTE_LOW._key.equals(detail)) {
                    _palette = PALETTE_LOW;
                } else {
                    _palette = PALETTE_HIGH;
                }
                refresh(context);
            }

        });
        add(_stepButton);

        // togglebutton: simple/detailed mode
        _toggleButton = new LinkButton("toggle");
        _toggleButton.addLinkButtonListener(new LinkButtonListener() {
                public void buttonPressed(LinkButtonEvent e) throws IOException {
                    // Mode switch: in simple mode the fields leave the form so that
                    // validateInput() no longer checks them; in detailed mode they are added back.
                    _isSimpleMode = !_isSimpleMode;

                    // the color fields are only part of the form in detailed mode
                    if (_isSimpleMode) {
                        getForm().remove(_redField.getName());
                        getForm().remove(_greenField.getName());
                        getForm().remove(_blueField.getName());
                        getForm().remove(_hueField.getName());
                        getForm().remove(_saturationField.getName());
                        getForm().remove(_brightnessField.getName());
                    } else {
                        getForm().add(_redField);
                        getForm().add(_greenField);
                        getForm().add(_blueField);
                        getForm().add(_hueField);
                        getForm().add(_saturationField);
                        getForm().add(_brightnessField);
                    }

                    // snap the current color to the palette of the new mode
                    if (_isSimpleMode) {
                        // Snaps to the simple grid by truncation, e.g. hue 47 becomes 40 and
                        // saturation 38 becomes 30, so the color can match a cell of that grid.
                        int hue = round(_currentHue, PALETTE_SIMPLE._hueStep);
                        int saturation = round(_currentSaturation, 
                                PALETTE_SIMPLE._saturationStep);
                        // Brightness is forced to full rather than rounded.
                        int brightness = MAX_BRIGHTNESS;
                        update(hue, saturation, brightness);
                    } else {
                        // Snaps to the steps of the current detailed palette, e.g. brightness 98
                        // becomes 95 with a step of 5.
                        int hue = round(_currentHue, _palette._hueStep);
                        int saturation = round(_currentSaturation,
                                _palette._saturationStep);
                        int brightness = round(_currentBrightness,
                                _palette._brightnessStep);
                        update(hue, saturation, brightness);
                    }

                    refresh(e.getContext());
                }

        });
        add(_toggleButton);

        // colorButton: selects the color given by the request parameters
        _colorButton = new LinkButton("color");
        _colorButton.addLinkButtonListener(new LinkButtonListener() {
            public void buttonPressed(LinkButtonEvent e) throws IOException {
                // Parameters missing from the request keep the current values, so the brightness
                // links can send only b and keep hue and saturation.
                int hue = _currentHue;
                int saturation = _currentSaturation;
                int brightness = _currentBrightness;
                RequestContext context = e.getContext();
                RequestParameters parameters = context.getParameters();
                String arg = (String) parameters.get(ARGUMENT_HUE);
                if (arg != null) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric parameter; no
                    // range check is made here.
                    hue = Integer.parseInt(arg);
                }
                arg = (String) parameters.get(ARGUMENT_SATURATION);
                if (arg != null) {
                    saturation = Integer.parseInt(arg);
                }
                arg = (String) parameters.get(ARGUMENT_BRIGHTNESS);
                if (arg != null) {
                    brightness = Integer.parseInt(arg);
                }
                // update() overwrites the fields first, so the validation that follows sees the
                // new values.
                update(hue, saturation, brightness);
                getForm().validateInput();
                refresh(context);
            }
        });
        add(_colorButton);

        // color fields for advanced mode
        _redField = new IntegerField("red", new LocalizedMessage("color_red",
                LOCALIZER_BASE_NAME), null);
        _redField.setHelpText(new LocalizedMessage("help_color_red",
                LOCALIZER_BASE_NAME, new Object[] {new Integer(0),
                new Integer(255)}));
        _redField.setMaximum(new Integer(255));
        _redField.setMinimum(new Integer(0));
        _redField.setRequired(true);

        _greenField = new IntegerField("green", new LocalizedMessage(
                "color_green", LOCALIZER_BASE_NAME), null);
        _greenField.setHelpText(new LocalizedMessage("help_color_green",
                LOCALIZER_BASE_NAME, new Object[] {new Integer(0),
                new Integer(255)}));
        _greenField.setMaximum(new Integer(255));
        _greenField.setMinimum(new Integer(0));
        _greenField.setRequired(true);
        _blueField = new IntegerField("blue", new LocalizedMessage(
                "color_blue", LOCALIZER_BASE_NAME), null);
        _blueField.setHelpText(new LocalizedMessage("help_color_blue",
                LOCALIZER_BASE_NAME, new Object[] {new Integer(0),
                new Integer(255)}));
        _blueField.setMaximum(new Integer(255));
        _blueField.setMinimum(new Integer(0));
        _blueField.setRequired(true);

        // The HSB inputs are ColorBars, so pressing their bar button also recomputes the whole
        // color through updateFromHsb().
        _hueField = new ColorBar(this, "hue", new LocalizedMessage(
                "color_hue", LOCALIZER_BASE_NAME), null);
        _hueField.setHelpText(new LocalizedMessage("help_color_hue",
                LOCALIZER_BASE_NAME, new Object[] {new Integer(0),
                new Integer(360)}));
        _hueField.setMaximum(MAX_HUE);
        _hueField.setMinimum(0);
        _saturationField = new ColorBar(this, "saturation", new LocalizedMessage(
                "color_saturation", LOCALIZER_BASE_NAME), null);
        _saturationField.setHelpText(new LocalizedMessage("help_color_saturation",
                LOCALIZER_BASE_NAME, new Object[] {new Integer(0),
                new Integer(100)}));
        _saturationField.setMaximum(MAX_SATURATION);
        _saturationField.setMinimum(0);
        _brightnessField = new ColorBar(this, "brightness", new LocalizedMessage(
                "color_brightness", LOCALIZER_BASE_NAME), null);
        _brightnessField.setHelpText(new LocalizedMessage("help_color_brightness",
                LOCALIZER_BASE_NAME, new Object[] {new Integer(0),
                new Integer(100)}));
        _brightnessField.setMaximum(MAX_BRIGHTNESS);
        _brightnessField.setMinimum(0);
    }

    /**
     * Finishes the dialog. Simple mode returns the current hex, or null if there is none. Detailed
     * mode validates the fields and works out which input the user changed.
     */
    public void store(RequestContext context) throws IOException,
                PageException {
        if (_isSimpleMode) {
            if (_currentColorInHex != null) {
                _color.setValue(_currentColorInHex);
                leave(context, _color, true);
            } else {
                leave(context, null, true);
            }
        } else if (getForm().validateInput()) {
            // Color the current HSB values stand for, used to detect whether the RGB fields were
            // edited.
            com.belbelio.libs.util.Color c = getHSBColor(_currentHue, _currentSaturation,
                    _currentBrightness);

            int HSBh = ((Integer) _hueField.getFieldValue()).intValue();
            int HSBs = ((Integer) _saturationField.getFieldValue()).intValue();
            int HSBb = ((Integer) _brightnessField.getFieldValue()).intValue();
            // If the HSB fields still equal the current values, the user may have typed RGB values
            // instead; RGB input is used only when it differs from the computed color.
            if (HSBh == _currentHue && HSBs == _currentSaturation
                    && HSBb == _currentBrightness) {
                int RGBr = ((Integer) _redField.getFieldValue()).intValue();
                int RGBg = ((Integer) _greenField.getFieldValue()).intValue();
                int RGBb = ((Integer) _blueField.getFieldValue()).intValue();
                if (RGBr != c.getRed() || RGBg != c.getGreen()
                        || RGBb != c.getBlue()) {
                    c = new com.belbelio.libs.util.Color(RGBr, RGBg, RGBb);
                }
            } else {
                // Edited HSB fields take precedence over any RGB edits made at the same time.
                c = getHSBColor(HSBh, HSBs, HSBb);
            }

            String value = getHexColor(c.getRed(), c.getGreen(), c.getBlue());
            _color.setValue(value);
            leave(context, _color, true);
        } else {
            // On failed validation the page is not left; clearing the hex removes the selection
            // marks and the current swatch on the next render.
            _currentColorInHex = null;
        }
    }

    /**
     * Takes the Color to edit and converts its hex value to integer HSB as the starting state.
     */
    protected void entered(RequestContext context, BasicInputData data)
            throws IOException, PageException {
        super.entered(context, data);

        // The data passed in must be a ColorChooserPage.Color, or this cast throws
        // ClassCastException.
        _color = (Color) data;
        setTitle(_color.getLabel());

        // E.g. "#ff0000" gives r=255, g=0, b=0, which RGBtoHSB turns into fractions 0, 1, 1 and so
        // into hue 0, saturation 100, brightness 100.
        int r = getRGB(_color.getValue(), 0);
        int g = getRGB(_color.getValue(), 1);
        int b = getRGB(_color.getValue(), 2);
        float[] hsb = com.belbelio.libs.util.Color.RGBtoHSB(r, g, b, null);
        // The casts truncate, and the results are not snapped to a palette step, so an incoming
        // color often matches no grid cell.
        int hue = (int) (hsb[0] * MAX_HUE);
        int saturation = (int) (hsb[1] * MAX_SATURATION);
        int brightness = (int) (hsb[2] * MAX_BRIGHTNESS);
        update(hue, saturation, brightness);
    }

    /**
     * Called after a ColorBar button press; it copies the HSB fields into the current state, and
     * if validation fails it changes nothing.
     */
    private void updateFromHsb() {
        if (getForm().validateInput()) {
            int h = ((Integer) _hueField.getFieldValue()).intValue();
            int s = ((Integer) _saturationField.getFieldValue()).intValue();
            int b = ((Integer) _brightnessField.getFieldValue()).intValue();
            update(h, s, b);
        }
    }

    /**
     * Central state update. It stores the HSB triple, derives the RGB color and its hex string,
     * and pushes all six values into the fields so that they always show the same color.
     */
    private void update(int hue, int saturation, int brightness) {
        _currentHue = hue;
        _currentSaturation = saturation;
        _currentBrightness = brightness;

        com.belbelio.libs.util.Color c = getHSBColor(hue, saturation, brightness);
        _currentColorInHex = getHexColor(c.getRed(), c.getGreen(),
                c.getBlue());

        _redField.setFieldValue(new Integer(c.getRed()));
        _blueField.setFieldValue(new Integer(c.getBlue()));
        _greenField.setFieldValue(new Integer(c.getGreen()));

        _hueField.setFieldValue(new Integer(hue));
        _saturationField.setFieldValue(new Integer(saturation));
        _brightnessField.setFieldValue(new Integer(brightness));
    }

    /**
     * Draws a fixed 5x5x5 RGB cube as 125 plain cells showing their hex codes, eight per row: 15
     * full rows and a last row of 5. The cells carry no links.
     */
    public void renderRGBPalette(RequestContext context, HtmlWriter out)
            throws IOException {
        int count = 0;
        out.write("<table class=\"color-table\">\n");
        out.write("<tr>");
        for (int r = 0; r <= 4; r++) {
            for (int g = 0; g <= 4; g++) {
                for (int b = 0; b <= 4; b++) {
                    if (count > 0 && count % 8 == 0) {
                        out.write("</tr><tr>");
                    }
                    count++;
                    // Component levels 0..4 map to |x*64-1|, giving 1, 63, 127, 191 and 255; e.g.
                    // r=2, g=0, b=4 gives "#7f01ff".
                    String hex = getHexColor(Math.abs(r * 64 - 1),
                            Math.abs(g * 64 - 1), Math.abs(b * 64 - 1));
                    out.write("<td bgcolor=\"");
                    out.write(hex);
                    out.write("\">");
                    out.write(hex);
                    out.write("</td>");
                }
            }
        }
        out.write("</tr>");
        out.write("</table>\n");
    }

    /**
     * Simple grid: 10 rows, each a gray cell followed by 18 hue cells. Saturation and brightness
     * both change down the rows, from light and pale to dark and saturated.
     */
    public void renderSimplePalette(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write("<table class=\"color-table\">\n");
        // 100 / 10 = 10 rows.
        int rows = MAX_SATURATION / PALETTE_SIMPLE._saturationStep;
        for (int i = 0; i < rows; i++) {
            out.write("<tr>");
            // The gray column runs from brightness 100 at row 0 to 0 at row 9, because it divides
            // by rows - 1.
            renderCell(context, out, PALETTE_SIMPLE, 0, 0,
                    MAX_BRIGHTNESS - MAX_BRIGHTNESS * i / (rows - 1),
                    false);
            // Row i uses saturation (i+1)*10, so 10..100; saturation 0 appears only in the gray
            // column.
            int s = (i + 1) * PALETTE_SIMPLE._saturationStep;
            for (int h = 0; h < MAX_HUE; h += PALETTE_SIMPLE._hueStep) {
                // Hue cells divide by rows instead, so row 0 has brightness 100 and row 9 has
                // brightness 10.
                renderCell(context, out, PALETTE_SIMPLE, h, s,
                        MAX_BRIGHTNESS - MAX_BRIGHTNESS * i / rows,
                        false);
            }
            out.write("</tr>\n");
        }
        out.write("</table>\n");
    }

    /**
     * Detailed palette at the current brightness: one row per saturation step and one cell per hue
     * step, with a full-width gray row for saturation 0.
     */
    public void renderPalette(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write("<table class=\"color-table\">\n");
        // At brightness 0 every HSB color is black, so a single black block replaces the grid.
        if (_currentBrightness == 0) {
            out.write("<tr>\n");
            out.write("<td class=\"color-td-selected\" bgcolor=\"#000000\">");
            Html.renderImage(out, "transparent.png", new LocalizedText(
                    "#000000"), "576px", "160px", context.getPreferredLocales());
            out.write("</td>\n");
            out.write("</tr>\n");
        } else {
            // With PALETTE_LOW this gives 11 rows (s = 0, 10, ..., 100); with PALETTE_HIGH it
            // gives 21.
            for (int s = 0; s <= MAX_SATURATION; s += _palette._saturationStep) {
                out.write("<tr>");
                // At saturation 0 hue makes no difference, so one cell spans the width of all hue
                // columns.
                if (s == 0) {
                    renderCell(context, out, _palette, 0, 0,
                            _currentBrightness, true);
                } else {
                    for (int h = 0; h < MAX_HUE; h += _palette._hueStep) {
                        renderCell(context, out, _palette, h, s,
                                _currentBrightness, false);
                    }
                }
                out.write("</tr>\n");
            }
        }
        out.write("</table>\n");
    }

    /**
     * Writes one palette cell. Unless it is the selected one, the cell links to the color button
     * with its own h, s and b. The image inside sets the cell size.
     */
    private void renderCell(RequestContext context, HtmlWriter out,
            Palette palette, int hue, int saturation, int brightness,
            boolean isRow) throws IOException {
        // calculate the hexadecimal representation of the color
        com.belbelio.libs.util.Color c = getHSBColor(hue, saturation, brightness);
        String hex = getHexColor(c.getRed(), c.getGreen(), c.getBlue());

        // determine if the color is selected
        boolean isSelected = _currentColorInHex != null
            && hue == _currentHue
            && saturation == _currentSaturation
            && brightness == _currentBrightness;
        String style = isSelected ? "color-td-selected" : "color-td";

        // calculate how many columns the colors occupy
        int columns = 1;
        if (isRow) {
            columns = 360/palette._hueStep;
            if (palette == PALETTE_SIMPLE) {
                columns++;
            }
        }

        // write
        out.write("<td class=\"");
        out.write(style);
        out.write("\" style='background-color:");
        out.write(hex);
        out.write(";'");

        if (isRow) {
            out.write(" colspan=\"" + columns + "\"");
        }
        out.write(">");

        // The selected cell has no link, since choosing it again would change nothing.
        if (!isSelected) {
            HashMap args = new HashMap();
            args.put(ARGUMENT_HUE, String.valueOf(hue));
            args.put(ARGUMENT_SATURATION, String.valueOf(saturation));
            args.put(ARGUMENT_BRIGHTNESS, String.valueOf(brightness));
            Html.renderAnchor(context, out, _colorButton, args);
        }

        final int HEIGHT = 24;
        final int WIDTH  = 24;
        // Image width and height scale with the steps so that every palette covers the same area:
        // hue step 20 gives 24 wide and step 10 gives 12; saturation step 10 gives 24 high and
        // step 5 gives 12. A spanning PALETTE_LOW row is 18*20*24/20 = 432 wide.
        Html.renderImage(
            out,
            "transparent.png",
            new LocalizedText(hex),
            "" + (columns * palette._hueStep * WIDTH)/20,
            "" + (palette._saturationStep * HEIGHT)/10,
            context.getPreferredLocales()
        );
        if (!isSelected) {
            out.write("</a>");
        }
        out.write("</td>\n");
    }

    /**
     * Wraps the simple grid in a one-cell table for simple mode.
     */
    public void renderSimpleSelection(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write("<table class=\"color-table\">\n");
        out.write("<tr>\n");
        out.write("<td class=\"color-td\">\n");
        renderSimplePalette(context, out);
        out.write("</td>\n");
        out.write("</table>\n");

    }

    /**
     * Detailed layout. The top row holds the palette switch links. The middle row holds the
     * palette and the brightness column with arrows. The bottom row holds the RGB and HSB fields
     * next to the original and current color swatches.
     */
    public void renderSelection(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write("<table class=\"color-table\">\n");

        // render step buttons
        out.write("<tr>\n");
        out.write("<td colspan=\"2\" align=\"right\" valign=\"top\">\n");
        // renderPaletteButton skips the current palette, so only the link to the other one
        // appears.
        renderPaletteButton(context, out, PALETTE_LOW);
        renderPaletteButton(context, out, PALETTE_HIGH);
        out.write("</td>\n");
        out.write("</tr>\n");

        // render the palette
        out.write("<tr>\n");
        out.write("<td class=\"color-td\">\n");
        renderPalette(context, out);
        out.write("</td>\n");

        // render the brightness toolbar
        out.write("<td class=\"color-td\">");
        out.write("<table class=\"color-table\">\n");
        HashMap args = new HashMap();
        // The up arrow is active below full brightness, the down arrow above zero. Both send only
        // a brightness, so hue and saturation stay as they are.
        boolean up = _currentBrightness < MAX_BRIGHTNESS;

        // up
        out.write("<tr><td class=\"color-td\">");
        if (up) {
            // The target is current plus one step and is not clamped here.
            args.put(ARGUMENT_BRIGHTNESS, 
                    String.valueOf(_currentBrightness + _palette._brightnessStep));
            Html.renderAnchor(context, out, _colorButton, args);
        }
        Html.renderImage(out, up ? "arrowUp.png"
                : "arrowUpInactive.png", new LocalizedText("^"), context.getPreferredLocales());
        if (up) {
            out.write("</a>");
        }
        out.write("</td></tr>\n");

        // colors
        for (int b = MAX_BRIGHTNESS; b >= 0; b -= _palette._brightnessStep) {
            // Gray level of the swatch, e.g. b=50 gives 255*50/100 = 127, shown as "#7f7f7f".
            int rgb = 255 * b / MAX_BRIGHTNESS;
            boolean selected = b == _currentBrightness
                && _currentColorInHex != null;
            String style = selected ? "color-td-selected" : "color-td";
            out.write("<tr><td class=\"");
            out.write(style);
            out.write("\" bgcolor=\"");
            out.write(getHexColor(rgb, rgb, rgb));
            out.write("\">");
            if (!selected) {
                args.put(ARGUMENT_BRIGHTNESS, String.valueOf(b));
                Html.renderAnchor(context, out, _colorButton, args);
            }
            Html.renderImage(out, "transparent.png", new LocalizedText(
                    "" + b + "%"), "16px", "" + (_palette._brightnessStep * 16) / 5 + "px", context.getPreferredLocales());
            if (!selected) {
                out.write("</a>");
            }
            out.write("</td></tr>\n");
        }

        // down
        boolean down = _currentBrightness > 0;
        out.write("<tr><td class=\"color-td\">");
        if (down) {
            args.put(ARGUMENT_BRIGHTNESS, 
                    String.valueOf(_currentBrightness - _palette._brightnessStep));
            Html.renderAnchor(context, out, _colorButton, args);
        }
        Html.renderImage(out, down ? "arrowDown.png"
                : "arrowDownInactive.png", new LocalizedText("v"), context.getPreferredLocales());
        if (down) {
            out.write("</a>");
        }
        out.write("</td></tr>\n");
        out.write("</table>\n");
        out.write("</td>\n");
        out.write("</tr>\n");

        // render the status views
        out.write("<tr>\n");
        out.write("<td colspan=\"2\" class=\"color-td\">\n");
        out.write("<table class=\"inspector-detail-table\" width=\"100%\">\n");
        out.write("<tr>\n");
        _redField.render(context, out);
        out.write("\n");
        // The first swatch shows the value the dialog was entered with, which store() alone
        // updates. The second shows the current choice and is blank when the hex is null.
        out.write("<td rowspan=\"3\" class=\"color-td\" bgcolor=\"");
        out.writeEncoded(_color.getValue());
        out.write("\">");
        Html.renderImage(out, "transparent.png", new LocalizedText(
                _color.getValue()), "100px", "100px", context.getPreferredLocales());
        out.write("</td>\n");
        out.write("<td rowspan=\"3\" class=\"color-td\"");
        if (_currentColorInHex != null) {
            out.write(" bgcolor=\"");
            out.write(_currentColorInHex);
            out.write("\"");
        }
        out.write(">");
        Html.renderImage(out, "transparent.png", _currentColorInHex != null
                ? new LocalizedText(_currentColorInHex) : null, "100px",
                "100px", context.getPreferredLocales());
        out.write("</td>\n");
        _hueField.render(context, out);
        out.write("\n");
        out.write("</tr><tr>\n");
        _greenField.render(context, out);
        out.write("\n");
        _saturationField.render(context, out);
        out.write("\n");
        out.write("</tr><tr>\n");
        _blueField.render(context, out);
        out.write("\n");
        _brightnessField.render(context, out);
        out.write("\n");
        out.write("</tr>\n");
        out.write("</table>\n");
        out.write("</td>\n");
        out.write("</tr>\n");

        out.write("</table>\n");
    }

    /**
     * Writes the prompt for the current mode, then either the simple grid or the detailed layout.
     */
    public void renderFields(RequestContext context, HtmlWriter out)
            throws IOException {
        // introductory text
        out.writeEncoded(getLocalText(context, _isSimpleMode ? 
                    "color_please_select" : "color_please_select_or_enter"));
        Html.renderVerticalSpacing(out);

        // render either the advanced selection or the simple palette
        if (_isSimpleMode) {
            renderSimpleSelection(context, out);
        } else {
            renderSelection(context, out);
        }
    }

    /**
     * Returns false; renderFields lays out its fields in its own tables.
     */
    protected boolean useTableForFields() {
        return false;
    }

    /**
     * Returns the list unchanged.
     */
    protected List filterAffectedNodes(List nodes) {
        return nodes;
    }

    /**
     * Writes a link that selects the given palette, labeled with the localized text for its key.
     * Nothing is written for the palette already in use.
     */
    private void renderPaletteButton(RequestContext context, HtmlWriter out,
            Palette space) throws IOException {
        if (_palette != space) {
            HashMap args = new HashMap();
            args.put(ARGUMENT_PALETTE, space._key);
            Html.renderAnchor(context, out, _stepButton, args);
            out.writeEncoded(getLocalText(context, space._key));
            out.write("</a>");
            out.write("\n");
        }
    }

    /**
     * Truncating snap to a multiple of step, e.g. round(47, 20) = 40; step must not be zero.
     */
    private int round(int value, int step) {
        return (value / step) * step;
    }

    /**
     * Scales the integer HSB values to the 0..1 fractions that Color.getHSBColor takes, e.g. hue
     * 180 becomes 0.5.
     */
    private com.belbelio.libs.util.Color getHSBColor(int hue, int saturation, int brightness) {
        return com.belbelio.libs.util.Color.getHSBColor(1.0f * hue / MAX_HUE,
                1.0f * saturation / MAX_SATURATION, 1.0f * brightness
                / MAX_BRIGHTNESS);
    }

    /**
     * Reads one two-digit hex component (0 = red, 1 = green, 2 = blue) from a "#rrggbb" string. A
     * value without a leading "#", or a pair that is not valid hex, gives 0.
     */
    private static int getRGB(String value, int component) {
        int v = 0;
        if (value.startsWith("#")) {
            try {
                // Component n starts at index 2n+1, e.g. green in "#12ab34" is the substring from
                // index 3 to 5, "ab", which is 171.
                int i = component * 2 + 1;
                // too short values (e.g. "#fff") leave the component at 0
                if (i + 2 <= value.length()) {
                    v = Integer.parseInt(value.substring(i, i + 2), 16);
                }
            } catch (NumberFormatException nfe) {
            }
        }
        return v;
    }

    /**
     * Builds "#rrggbb" from components expected in 0..255, padding each to two lowercase hex
     * digits, e.g. (255, 8, 0) gives "#ff0800".
     */
    private static String getHexColor(int r, int g, int b) {
        StringBuffer value = new StringBuffer("#");

        String s = Integer.toHexString(r);
        if (s.length() < 2) {
            value.append("0");
        }
        value.append(s);

        s = Integer.toHexString(g);
        if (s.length() < 2) {
            value.append("0");
        }
        value.append(s);

        s = Integer.toHexString(b);
        if (s.length() < 2) {
            value.append("0");
        }
        value.append(s);

        return value.toString();
    }

    /**
     * Looks up a text key in this page's Components bundle for the request's locales.
     */
    private String getLocalText(RequestContext context, String key) {
        return BrowseUtil.getLocalText(context, LOCALIZER_BASE_NAME, key);
    }

    /**
     * Integer bar for hue, saturation or brightness that calls back into its page when its button
     * is pressed.
     */
    private class ColorBar extends IntegerBar {
        private ColorChooserPage _parent;

        ColorBar(ColorChooserPage parent, String name, LocalizedString label, Integer value) {
            super(name, label, value);
            _parent = parent;
            setWidth(121);
        }

        /**
         * The base class handles the press first, so the bar's new value is in place before
         * updateFromHsb() reads and validates it.
         */
        @Override
        public void buttonPressed(SubmitButtonEvent event) {
            super.buttonPressed(event);
            _parent.updateFromHsb();
        }

    }
}
