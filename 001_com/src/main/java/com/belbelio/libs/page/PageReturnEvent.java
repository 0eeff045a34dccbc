package com.belbelio.libs.page;

import java.util.EventObject;

/**
 * The event informs about a return point. It may also hold a result returned
 * from the just finished subpage.
 *
 */
public class PageReturnEvent extends EventObject {
    private static final long serialVersionUID = -27976518689818314L;

    private final RequestContext _context;

    private final Object _result;

    public PageReturnEvent(Subpage subpage, Object result, RequestContext context) {
        // The subpage becomes the event source returned by getSource(). EventObject throws
        // IllegalArgumentException when the source is null.
        super(subpage);
        // The result is stored as given and may be absent for a plain return.
        _result = result;
        _context = context;
    }

    /**
     * Gets the context of the \"return from subpage\" event. The context may be
     * needed for receiving action parameters from the subpage.
     */
    public RequestContext getContext() {
        return _context;
    }

    /**
     * Gets the result from the just finished subpage.
     */
    public Object getResult() {
        return _result;
    }
}
