package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;

import java.io.IOException;
import java.util.Map;

/**
 * A {@link SubmitButton} that renders itself as an image.
 */

public class ImageSubmitButton extends SubmitButton implements Drawable {
	private String _src;
	private Map _params;
	private LocalizedString _title;
    private String _onClickFunction;

    /**
	 * Instantiates a new button with the given name,
	 * parameter map, title, image file and onclick function.
	 */

    public ImageSubmitButton(
			String name,
            String value,
			LocalizedString title,
			String image,
			Map params,
            String onClickFunction) {
		// value goes to SubmitButton. The params map is kept by reference, so later changes to it
		// show up in render.
		super(name, value);
		_src = image;
		_params = params;
		_title = title;
        _onClickFunction = onClickFunction;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>Renders the {@link ImageSubmitButton} with the given image.
	 */

	public void render(RequestContext context, HtmlWriter out) throws IOException {
		// The button's own name is used as the input name. The onclick function is passed through
		// as given.
		Html.renderImageInput(
			context,
			out,
			this,
			_src,
			getName(),
			null,
			_title,
			true,
			_params,
            _onClickFunction);
	}
}
