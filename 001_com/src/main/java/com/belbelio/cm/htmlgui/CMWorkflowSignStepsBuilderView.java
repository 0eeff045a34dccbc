package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.views.BrowseSelectEditFieldView;

import java.util.List;
import java.util.Vector;

/**
 * View to edit the sign steps of a workflow
 */
public class CMWorkflowSignStepsBuilderView extends CMWorkflowBuilderView {

    /**
     * @param key
     *            the name of this CMWorkflowSignStepsBuilderView
     * @param numberOfSteps
     *            the number of sign steps to create edit fields for
     */
    public CMWorkflowSignStepsBuilderView(String key, int numberOfSteps)
            throws NameAlreadyUsedException {
        // Each step gets two browse fields, one for the group under the plain step key and one for
        // the attribute under the SignAttr key; both names must differ, or registerSubView throws
        // NameAlreadyUsedException.
        super(key);
        for (int i = 0; i < numberOfSteps; i++) {
            String stepKey = makeEditFieldKeyForStep(key, i);
            registerSubView(new BrowseSelectEditFieldView(stepKey), stepKey);
            stepKey = makeAttrEditFieldKeyForStep(key, i);
            registerSubView(new BrowseSelectEditFieldView(stepKey), stepKey);
        }
    }

    /**
     * @return the sign step group as html
     * @param i
     *            index of the sign step group
     */
    public String signStepGroupAsHTML(int i) {
        return getSubView((makeEditFieldKeyForStep(getKey(), i))).asHTML();
    }

    /**
     * @return the sign step attribute as html
     * @param i
     *            index of the sign step attribute
     */
    public String signStepAttributeAsHTML(int i) {
        return getSubView((makeAttrEditFieldKeyForStep(getKey(), i))).asHTML();
    }

    /**
     * Appended to the base key of attribute fields; the edit page servlet looks for this text in a
     * button name to tell attribute browsing from group browsing.
     */
    public static final String KEY_SIGN_ATTRIBUTE_BROWSE = "SignAttr";

    /**
     * @return the sign step attribute key for arbitrary JspView
     * @param step
     *            index of the step
     */
    public static String makeAttrEditFieldKeyForStep(String baseKey, int step) {
        // For example, base key "signatureDefs" becomes "signatureDefsSignAttr" before the step
        // suffix is added.
        return makeEditFieldKeyForStep(baseKey + KEY_SIGN_ATTRIBUTE_BROWSE,
                step);
    }

    /**
     * @return arbitrary JspView name
     */
    protected String getJSPViewName() {
        return "CMWorkflowSignStepsBuilderJSPView.jsp";
    }

    /**
     * @return a new sign step entry
     */
    protected Object createWorkflowStep() {
        // A new step starts with an empty attribute at index 0 and an empty group at index 1, the
        // same order that getStepsFromRequest builds.
        List aSignStep = new Vector();
        aSignStep.add("");
        aSignStep.add("");
        return aSignStep;
    }

    /**
     * @return sign steps from subviews
     */
    protected List getStepsFromRequest(RequestParameters request) {
        // Builds one [attribute, group] list per step from the request, in the same order as
        // createWorkflowStep.
        List steps = new Vector();
        int n = getNumberOfSteps();
        String key = getKey();
        for (int i = 0; i < n; i++) {
            List signStep = new Vector();
            String stepSelectKey = ((BrowseSelectEditFieldView) getSubView(makeAttrEditFieldKeyForStep(
                    key, i))).getRequestParameterName();
            String signAttribute = (String) request.get(stepSelectKey);
            signStep.add(signAttribute);
            stepSelectKey = ((BrowseSelectEditFieldView) getSubView(makeEditFieldKeyForStep(
                    key, i))).getRequestParameterName();
            String signGroup = (String) request.get(stepSelectKey);
            signStep.add(signGroup);
            steps.add(signStep);
        }
        return steps;
    }
}
