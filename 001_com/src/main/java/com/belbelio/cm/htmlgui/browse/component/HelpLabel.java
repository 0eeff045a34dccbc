/*
 * Renders a field label, optionally with help text. When help exists for the locales, the label
 * and a nested help-text span sit inside a clickable span. Its onclick script toggles the span
 * between the help-label and help-label-a classes.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;

import java.io.IOException;
import java.util.List;

public class HelpLabel {

  private LocalizedString _helpText = null;

  public HelpLabel(LocalizedString helpText) {
    _helpText = helpText;
  }

  public LocalizedString getHelpText() {
    return _helpText;
  }

  public void setHelpText(LocalizedString helpText) {
    _helpText = helpText;
  }

  public void render(List locales, HtmlWriter out, LocalizedString label,
      boolean isMarked) throws IOException {
    // Help counts as present only if the text is set and also resolves to non-null for these
    // locales, so a help text without a translation falls back to the plain label.
    boolean hasHelp = getHelpText() != null && getHelpText().get(locales) != null;
    if (hasHelp) {
      out.write("<span");
      Html.renderParam(out, "class", "help-label");
      Html.renderParam(out, "onclick", "npsToggleClass(this,'help-label','help-label-a')");
      out.write(">");
      renderLabel(out, label, isMarked, locales);
      out.write("<span");
      Html.renderParam(out, "class", "help-text");
      out.write(">");
      out.write(getHelpText(), locales);
      out.write("</span>");
      out.write("</span>");
    } else {
      renderLabel(out, label, isMarked, locales);
    }
  }

  private void renderLabel(HtmlWriter out, LocalizedString label, boolean isMarked, List locales)
      throws IOException {
    out.write(label, locales);
    if (isMarked) {
      // A non-breaking space keeps the mark on the same line as the label text.
      out.write("\u00A0");
      Html.renderMark(out);
    }
  }
}
