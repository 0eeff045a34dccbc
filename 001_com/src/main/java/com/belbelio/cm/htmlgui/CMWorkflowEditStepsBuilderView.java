/*
 * Workflow step builder whose steps are each edited through a browse-select sub-field registered
 * per index at construction. editStepAsHTML renders one of these sub-fields, and
 * getStepsFromRequest reads each sub-field's submitted value back into the step list, which the
 * parent then grows or shrinks.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.views.BrowseSelectEditFieldView;

import java.util.List;
import java.util.Vector;

public class CMWorkflowEditStepsBuilderView
    extends CMWorkflowBuilderView {

    public CMWorkflowEditStepsBuilderView(
            String key,
            int numberOfSteps)
        throws NameAlreadyUsedException {

        super(key);
        // The step count fixed here bounds the sub-fields available; getStepsFromRequest later
        // looks one up for each step of the current value.
        for(int i = 0; i < numberOfSteps; i++) {
            String stepKey = makeEditFieldKeyForStep(key, i);
            BrowseSelectEditFieldView stepSelect =
                new BrowseSelectEditFieldView(stepKey);
            registerSubView(stepSelect, stepKey);
        }
    }

    public String editStepAsHTML(int i) {
        return getSubView(makeEditFieldKeyForStep(getKey(), i)).asHTML();
    }

    protected String getJSPViewName() {
        return "CMWorkflowEditStepsBuilderJSPView.jsp";
    }

    protected List getStepsFromRequest(RequestParameters request) {
        List steps = new Vector();
        int numberOfSteps = getNumberOfSteps();
        String key = getKey();

        for(int i = 0; i < numberOfSteps; i++) {
            String stepSelectKey =
                    ((BrowseSelectEditFieldView)getSubView(
                            makeEditFieldKeyForStep(key, i))).getRequestParameterName();
            String editGroup = (String)request.get(stepSelectKey);
            steps.add(editGroup);
        }
        return steps;
    }
}
