package com.belbelio.libs.htmlgui;

/**
 * Implements the methods of HeaderManipulator for JavaScript that can be used in subclasses
 * for more custom-tailored behavior.
 *
 */
public class JavaScriptHeaderManipulator implements HeaderManipulator
{
  /**
   * HTML ID of the element that should get the focus at page load time.
   * By default it is set to the name of the search form.
   */
  private String _focusId = "document.actionForm.searchText";

  /**
   * Default constructor.
   */
  public JavaScriptHeaderManipulator()
  { }

  public String getAdditionalHTMLElementAttributes()
  {
    return "";
  }

  public String getAdditionalHTMLElementContent()
  {
    return "";
  }

  public String getAdditionalHEADElementContent()
  {
    // _focusId is inserted verbatim as a JavaScript expression, such as the default
    // "document.actionForm.searchText", not as a bare id. The if skips focus() when the expression
    // is falsy.
    return new StringBuffer()
      .append("<script language=\"JavaScript\">\n")
      .append("<!--\n")
      .append("function init() {\n")
      .append("  if(").append(_focusId).append(") {\n")
      .append("    ").append(_focusId).append(".focus();\n")
      .append("  }\n")
      .append("}\n")
      .append("//-->\n")
      .append("</script>")
      .toString();
  }

  public String getAdditionalBODYElementAttributes()
  {
    // Calls init() from the HEAD content, so both parts must be emitted together.
    return "onload=\"init()\"";
  }

  /**
   * Sets the HTML ID of the element that should get the focus at page load time.
   * By default it is set to the name of the search form.
   *
   * @param focusId HTML ID of element that should get focus.
   */
  public void setFocusId(String focusId)
  {
    // Not escaped; the value goes straight into the generated script.
    _focusId = focusId;
  }

}
