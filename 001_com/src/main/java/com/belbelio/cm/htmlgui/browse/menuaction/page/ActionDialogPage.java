/*
 * Base for OK/Cancel dialogs that apply one action to each affected node and report the nodes
 * where it failed. store runs executeSingleAction for every node, turns each OifException into a
 * Failure record in _failures, and then calls stored. updateAndLeave afterwards forwards to an
 * Alert page listing those failures, or leaves normally when there are none. Subclasses supply the
 * entry behaviour, the per-node action, the failure headline and whether a mirror warning is
 * shown.
 */
package com.belbelio.cm.htmlgui.browse.menuaction.page;

import com.belbelio.cm.htmlgui.browse.ConfirmationPage;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.Localizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

abstract public class ActionDialogPage extends GuiSubpage {
    private static final LocalizedString HAVE_MIRRORS =
        new LocalizedMessage("have_mirrors", "com.belbelio.cm.htmlgui.browse.localizer");
    /**
     * Failures of the latest store run. The list is cleared when the run starts and read by
     * updateAndLeave to choose between the alert page and a normal leave.
     */
    private final List _failures = new ArrayList();

    protected ActionDialogPage(String name) {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON, null);
    }

    @Override
    protected final void entered(RequestContext context, BasicInputData inputData)
        throws IOException, PageException {
        super.entered(context, inputData);
        // Subclasses only see the entry when the base entry did not redirect away, so their own
        // setup or leave never runs on a redirected request.
        if (!context.isRedirectedAway()) {
            reallyEntered(context, inputData, getAffectedNodes());
        }
    }

    protected abstract void reallyEntered(
        RequestContext context, BasicInputData inputData, List affectedNodes)
        throws IOException, PageException;

    protected final void addFailure(Node node, List locales, String errorMsg) {
        addFailure(node, locales, errorMsg, null);
    }

    /**
     * Captures the node's identifier and its info text for the given locales when the failure
     * happens. errorStack may be null, and then no stack lines are rendered.
     */
    protected final void addFailure(
        Node node, List locales, String errorMsg, Collection errorStack) {
        _failures.add(new Failure(
            node.getIdentifier(),
            node.getInfo(locales),
            errorMsg,
            errorStack));
    }

    protected abstract void executeSingleAction(
            RequestContext context, Node node) throws OifException,
            PageException;
    
    @Override
    protected final void updateAndLeave(RequestContext context)
    throws IOException, PageException
    {
        // Any recorded failure replaces the normal leave with the Alert page. Its text is the
        // subclass headline followed by the failure list.
        if (_failures.size() > 0) {
            forward(context, "Alert", new ConfirmationPage.Data(
                    listFailures(mainErrorText(context))));
        } else {
            super.updateAndLeave(context);
        }
    }

    @Override
    protected final void store(RequestContext context)
            throws OifException, PageException {
        List locales = context.getPreferredLocales();
        // Clearing first means a repeated store reports only the failures of this run.
        _failures.clear();
        for (final Iterator i = getAffectedNodes().iterator(); i.hasNext();) {
            final Node node = (Node) i.next();
            try {
                // A failing node is recorded and the loop goes on with the next node. A
                // PageException is not caught, so it ends the loop and stored is then not called.
                executeSingleAction(context, node);
            } catch (WrappedXMLAPIException e) {
                // The wrapped XML API exception is localized with the request's locale and its
                // error stack is kept. Other OifExceptions keep only their plain message.
                Localizer localizer = Localizer.getLocalizer(context.getLocale());
                addFailure(node, locales,
                        e.getXMLAPIException().getLocalizedMessage(localizer),
                        e.getErrorStack());
            } catch (OifException e) {
                addFailure(node, locales, e.getMessage());
            }
        }
        stored(context);
    }

    protected void stored(RequestContext context) {
    }

    /**
     * Appends one HTML block per failure after the headline, showing the node path, the message
     * and any stack lines. From 21 failures on, only indices 0 to 14 and the last three are shown,
     * with one ellipsis line in between. For 25 failures, endOfSuppressed is 22 and suppressedSize
     * is 7, so index 15 becomes the ellipsis, 16 to 21 are skipped and 22 to 24 are shown. For 20
     * failures, suppressedSize is 2, below the minimum, so all are listed.
     */
    protected final String listFailures(String headLine) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(headLine);
        int index = -1;
        int size = _failures.size();
        int startOfSuppressed = 15;
        int endOfSuppressed = size - 3;
        int suppressedSize = endOfSuppressed - startOfSuppressed;
        int minSuppressedSize = 3;
        for (final Iterator i = _failures.iterator(); i.hasNext();) {
            index++;
            final Failure f = (Failure) i.next();
            if ((suppressedSize >= minSuppressedSize)
                && (index < endOfSuppressed)) {
                if (index == startOfSuppressed) {
                    buffer.append("...<br/>\n");
                    continue;
                } else if (index > startOfSuppressed) {
                    continue;
                }
            }
            buffer.append("<div class='action-dialog-failure'>");
            buffer.append(getNodeInfoHtml(f));
            buffer.append("<div class='error-message'>");
            buffer.append(f.getErrorMsg());
            if(f.getErrorStack() != null) 
                buffer.append(f.getErrorStackHTMLString());
            buffer.append("</div></div>\n");
        }
        return buffer.toString();
    }
    

    private String getNodeInfoHtml(Failure f) {
        return Html.getBreakingPath(f.getNodeInfo());
    }

    abstract protected String mainErrorText(RequestContext context);

    private static class Failure {
        private final NodeId _id;
        private final String _nodeInfo;
        private final String _errorMsg;
        private final Collection _errorStack;


        public Failure(NodeId id, String nodeInfo, String errorMsg, Collection errorStack) {
            _id = id;
            _nodeInfo = nodeInfo;
            _errorMsg = errorMsg;
            _errorStack = errorStack;
        }

        public NodeId getId() {
            return _id;
        }

        String getNodeInfo() {
            return _nodeInfo;
        }

        String getErrorMsg() {
            // A missing message renders as an empty string, not as null.
            return _errorMsg != null? _errorMsg : "";
        }

        Collection getErrorStack() {
            return _errorStack;
        }

        /**
         * Each stack entry, cast to String, follows its own <br> break. A null stack yields an
         * empty string.
         */
        public String getErrorStackHTMLString() {
            StringBuffer buf = new StringBuffer("");
            if(_errorStack != null) {
                for(Iterator i = _errorStack.iterator(); i.hasNext();) {
                    buf.append("<br>\n").append((String)i.next());
                }
            }
            return buf.toString();
        }
    }



    @Override
    protected void renderPanel(RequestContext context, HtmlWriter out) throws IOException, com.belbelio.libs.page.PageException {
        // The warning is only considered when the subclass reports influencing mirrors. It is
        // written at most once, for the first ObjectNode that has mirrors, and always before the
        // base panel.
        if (influencesMirrors(getInputData())) {
            for (final Iterator i = getInputData().getAffectedNodes().iterator(); i.hasNext();) {
                Object node = i.next();
                if (node instanceof ObjectNode && ((ObjectNode)node).hasMirrors()) {
                    out.write(HAVE_MIRRORS, context.getPreferredLocales());
                    Html.renderVerticalSpacing(out);
                    break;
                }
            }
        }
        super.renderPanel(context, out);
    }

    protected boolean influencesMirrors(BasicInputData inputData) { return false; }
}
