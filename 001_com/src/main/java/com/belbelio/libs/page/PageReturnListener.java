package com.belbelio.libs.page;

import java.io.IOException;
import java.util.EventListener;

/**
 * A page return listener is told when a subpage is left.
 *
 * @see Subpage#enter(RequestContext, String, Object, PageReturnListener)
 */
public interface PageReturnListener extends EventListener {

    /**
     * Called when the subpage is left, before the user is sent back to the return page.
     *
     * @param event the event, holding the result of the subpage
     */
    void returning(PageReturnEvent event) throws IOException, PageException;
}
