/*
 * Builds a browse node from one task entry map returned by the task overview fetch. All values are
 * copied into fields in the constructor, so rendering makes no further server calls. The task-type
 * column reuses TaskNode.TASK_TYPE and TaskNode.TaskTypePropertyValue, so labels and sorting match
 * those of TaskNode.
 */
package com.belbelio.cm.htmlgui.browse.workflow;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.ObjectPathProvidingNode;
import com.belbelio.cm.htmlgui.browse.node.SimpleListNode;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.xml.XmlUtil;

import java.util.List;
import java.util.Map;

class TaskOverviewNode extends SimpleListNode implements ObjectPathProvidingNode {

    private static final String PROPERTY_KEY_RESPONSIBLE = "task-responsible";
    /**
     * Package-visible so TasksOverviewPage can add this column when group tasks are included.
     */
    static final ColumnSpecification RESPONSIBLE_SPEC = ColumnSpecification.createTextColumnSpec(PROPERTY_KEY_RESPONSIBLE);

    private static final String OBJECT_TYPE = "objectType";
    private static final String RESPONSIBLE = "responsible";
    private static final String TITLE = "title";
    private static final String PATH = "path";
    private static final String TYPE = "type";
    private static final String OBJECT_ID = "objectId";
    private static final String COMMENT = "comment";
    private static final String IS_ACTIVE = "isActive";

    private String _responsible;
    String _path;
    LocalizedString _title;
    private CMObjectType _objectType;
    private String _type;
    private String _comment;
    private boolean _isActive;

    /**
     * Every entry is read as a String, and a missing key leaves its field null. The objectId entry
     * is the value passed to the superclass, with no parent.
     */
    public TaskOverviewNode(Map taskData) {
        super(null, (String) taskData.get(OBJECT_ID));
        _type = (String) taskData.get(TYPE);
        _path = (String) taskData.get(PATH);
        _title = new LocalizedText((String) taskData.get(TITLE));
        _responsible = (String) taskData.get(RESPONSIBLE);
        _objectType = CMObjectType.getType((String)taskData.get(OBJECT_TYPE));
        _comment = (String) taskData.get(COMMENT);
        _isActive = XmlUtil.parseBoolean((String)taskData.get(IS_ACTIVE));
    }

    protected LocalizedString getTitle() throws OifException {
        return _title;
    }

    public String getPath() {
        return _path;
    }

    public String getIconName(boolean open) {
        return ObjectNode.getIconName(_objectType, open);
    }

    @Override
    public String getIconPrefix(ViewConfig viewConfig) {
        // The prefix marks inactive entries, and the mirror flag is always passed as false.
        return ObjectNode.getIconPrefix(!_isActive, false);
    }

    @Override
    public String getRenderingClass(ViewConfig viewConfig) {
        // Inactive entries get the "inactive" rendering class, and active ones get none.
        return _isActive ? null : "inactive";
    }

    @Override
    public Object getPropertyValue(ColumnSpecification property, List locales, ViewConfig viewConfig) {
        if (property == ColumnSpecification.TITLE) {
            return _title.get(locales);
        }
        if (property == RESPONSIBLE_SPEC) {
            return _responsible;
        }
        if (property == ColumnSpecification.PATH) {
            return getPath();
        }
        if (property == TaskNode.TASK_TYPE) {
            // Only the exact type "edit" counts as an edit task, so any other value, including
            // null, shows as a sign task.
            return new TaskNode.TaskTypePropertyValue("edit".equals(_type));
        }
        if (property == ColumnSpecification.COMMENT) {
            return _comment;
        }
        return super.getPropertyValue(property, locales, viewConfig);
    }
}
