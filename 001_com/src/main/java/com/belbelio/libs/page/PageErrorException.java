/*
 * Page exception that carries a localized description and the request context where it arose,
 * using the English text as its message.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Locale;

public class PageErrorException extends PageException {

    private static final long serialVersionUID = -7915967075071744671L;
    private final LocalizedString _description;
    private final RequestContext _context;

    public PageErrorException(final RequestContext context, final LocalizedString description, final Throwable cause) {
        // Calls get on the description before anything else, so a null description throws here.
        super(description.get(Locale.ENGLISH));
        _description = description;
        _context = context;
        initCause(cause);
    }

    public LocalizedString getDescription() {
        return _description;
    }

    public RequestContext getContext() {
        return _context;
    }
}
