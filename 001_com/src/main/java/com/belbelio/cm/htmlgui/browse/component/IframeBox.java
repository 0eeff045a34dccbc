/*
 * Buffers HTML that a caller writes and shows it inside an IFRAME. prepareForRendering obtains a
 * FramePage from the page manager. openHtmlWriter starts a fresh in-memory buffer. render hands
 * the buffered text, layout and onload script to the FramePage and emits an iframe pointing at
 * that page's URI. Content is shown once per openHtmlWriter call, because render clears the buffer
 * afterwards.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Layout;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;

/**
 * Provides an HTML generating <code>Drawable</code> that results in a <code>IFRAME</code>
 * and its HTML content in an iframe. 
 * 
 * <p>Example:</p>
 * <pre>
 *  IframeBox iframeBox = new IframeBox("main_frame");
 *  HtmlWriter writer = iframeBox.openHtmlWriter(rc);
 *  writer.write("&lt;b&gt;Hello World!&lt;/b&gt;");
 *  writer.flush();
 *  
 *  renderity.append(iframeBox);
 * </pre>
 */
public class IframeBox implements Drawable {

  private String _name;
  private FramePage _framePage;
  private StringWriter _writer;
  private HtmlWriter _htmlWriter;
  private Layout _layout;
  private String _onload;
  
  public IframeBox(String name) {
    // The default layout is a scrolling IframeLayout.
    this(name, new IframeLayout(true));
  }
  
  public IframeBox(String name, Layout layout) {
    _name = name;
    _framePage = null;
    _layout = layout;
  }
  
  public void prepareForRendering(RequestContext context)
      throws IllegalStateException, PageException {
    PageManager pm = SystemInfo.getInstance().getPageManager();
    // The cached FramePage is reused while the page manager still reports it alive under its full
    // name. Otherwise a page named "FrameBox" is fetched again and cast to FramePage.
    if (_framePage == null || !pm.isAlive(_framePage.getFullName())) {
      _framePage = (FramePage) pm.getPage("FrameBox");
    }
  }
  
  public HtmlWriter openHtmlWriter(RequestContext context) {
    _writer = new StringWriter();
    _htmlWriter = new HtmlWriter(_writer);
    return _htmlWriter;
  }
  
  public void setOnloadScript(String onload) {
    _onload = onload;
  }

  public void render(RequestContext context, HtmlWriter out)
      throws IOException {
    // Nothing is emitted unless openHtmlWriter was called since the last render. When content is
    // pending, _framePage must already have been set by prepareForRendering.
    if (_htmlWriter != null) {
      // The writer is closed before its buffer is read, so text still held by the HtmlWriter
      // reaches the string.
      _htmlWriter.close();
      _framePage.setProperties(_writer.toString(), _layout, _onload);
      // Clearing both writers means a second render without new content produces no iframe.
      _htmlWriter = null;
      _writer = null;
      
      URI uri = _framePage.getUri(null);
      Html.renderIframe(out, uri, _name, null, null, null);
    }
  }
  
  public String toString() {
    // Shows the length of the pending buffer in characters, or -1 when no content is pending,
    // which includes any time after render.
    return 
        "IframePageWriter " + _name + " html bytes: " +
             (_writer != null ? _writer.getBuffer().length() : -1);
  }

  /**
   * <code>FramePage</code> stores the actual HTML Content and the LayOut and renders in
   * in HTML into an IFRAME.
   */
  public static class FramePage extends Page {

    private Layout _layout;
    private String _html;
    private String _onload;

    public FramePage(String name) {
      super(name);
    }
    
    /**
     * Called by IframeBox.render. The page keeps these values and renders them on each later
     * request until they are replaced.
     */
    void setProperties(String html, Layout layout, String onload) {
      _html = html;
      _layout = layout;
      _onload = onload;
    }


    protected void render(RequestContext context, HtmlWriter out)
        throws IOException, PageException {
      // The stored onload script goes into the layout's begin section, and the stored HTML is
      // written between the layout's begin and end.
      Layout.renderBegin(context, out, _layout, null, 0, null, _onload, null, null);
      out.write(_html);
      Layout.renderEnd(context, out, _layout, 0, null);
    }
  }
}
