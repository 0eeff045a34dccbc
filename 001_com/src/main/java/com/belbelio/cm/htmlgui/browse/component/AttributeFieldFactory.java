/*
 * Picks and builds the HTML form field that edits one content-management attribute, based on the
 * attribute's type string and the runtime class of each edit field spec it declares. A static
 * table maps each (type, spec class) pair to a small factory object. The public entry point either
 * builds one field directly or wraps several editor fields in a multi-editor field. Every built
 * field gets a name derived from the attribute, the content's current editable value where the
 * field takes one, and the attribute's help text.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.AbstractCMEnumAttribute;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMHiddenFieldSpec;
import com.belbelio.libs.oif.cm.CMLinkListFieldSpec;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.oif.cm.CMMultiSelectFieldSpec;
import com.belbelio.libs.oif.cm.CMPasswordFieldSpec;
import com.belbelio.libs.oif.cm.CMTextAreaSpec;
import com.belbelio.libs.oif.cm.CMTextFieldSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static state and static methods; the lookup table is filled once when the class is
 * initialised and is only read afterwards.
 */
public class AttributeFieldFactory {
    /**
     * Every implementation gets the same arguments, and each one uses only the subset it needs, so
     * a new field kind can be registered without changing the dispatch code.
     */
    private static interface Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute attribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName)
                              throws OifException;
    }
    
    /**
     * Maps a Key of attribute type and spec class to a Factory. Because Key matches classes
     * exactly, a subclass of a registered spec class finds no entry.
     */
    private static Map FACTORY_MAP = new HashMap();
    
    /**
     * Class objects are cached in these fields the first time the static block or Key needs them,
     * and reused by later registrations.
     */
    static Class objectClass;
    static Class externalEditorSpecClass;
    static Class textFieldSpecClass;
    static Class textAreaSpecClass;
    static Class passwordFieldSpecClass;
    static Class wizardEditFieldSpecClass;
    static Class internalEditorSpecClass;
    static Class msieEditorSpecClass;
    static Class htmlEditorSpecClass;
    static Class radiobuttonsSpecClass;
    static Class selectFieldSpecClass;
    static Class checkboxesSpecClass;
    static Class multiSelectFieldSpecClass;
    static Class linkListFieldSpecClass;
    
    static {
        // Each registration resolves its spec class by name through loadClass. If any listed class
        // cannot be found, the static initialiser aborts and the whole factory becomes unusable.
        FACTORY_MAP.put(new Key("image",
                        externalEditorSpecClass == null ? externalEditorSpecClass = loadClass("com.belbelio.libs.oif.cm.CMExternalEditorSpec") : externalEditorSpecClass),
                        new EditorFieldFactory());
        FACTORY_MAP.put(new Key("generic",
                        externalEditorSpecClass == null ? externalEditorSpecClass = loadClass("com.belbelio.libs.oif.cm.CMExternalEditorSpec") : externalEditorSpecClass),
                        new EditorFieldFactory());
        FACTORY_MAP.put(new Key("string",
                        textFieldSpecClass == null ? textFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMTextFieldSpec") : textFieldSpecClass),
                        new TextFieldFactory());
        FACTORY_MAP.put(new Key("string",
                        textAreaSpecClass == null ? textAreaSpecClass = loadClass("com.belbelio.libs.oif.cm.CMTextAreaSpec") : textAreaSpecClass),
                        new TextAreaFactory());
        FACTORY_MAP.put(new Key("string",
                        passwordFieldSpecClass == null ? passwordFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMPasswordFieldSpec") : passwordFieldSpecClass),
                        new PasswordFieldFactory());
        FACTORY_MAP.put(new Key("string",
                        wizardEditFieldSpecClass == null ? wizardEditFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMWizardEditFieldSpec") : wizardEditFieldSpecClass),
                        new WizardEditorFieldFactory());
        FACTORY_MAP.put(new Key("text",
                        textFieldSpecClass == null ? textFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMTextFieldSpec") : textFieldSpecClass),
                        new TextFieldFactory());
        FACTORY_MAP.put(new Key("text",
                        textAreaSpecClass == null ? textAreaSpecClass = loadClass("com.belbelio.libs.oif.cm.CMTextAreaSpec") : textAreaSpecClass),
                        new TextAreaFactory());
        FACTORY_MAP.put(new Key("text",
                        wizardEditFieldSpecClass == null ? wizardEditFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMWizardEditFieldSpec") : wizardEditFieldSpecClass),
                        new WizardEditorFieldFactory());
        FACTORY_MAP.put(new Key("html",
                        textFieldSpecClass == null ? textFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMTextFieldSpec") : textFieldSpecClass),
                        new TextFieldFactory());
        FACTORY_MAP.put(new Key("html",
                        textAreaSpecClass == null ? textAreaSpecClass = loadClass("com.belbelio.libs.oif.cm.CMTextAreaSpec") : textAreaSpecClass),
                        new TextAreaFactory());
        FACTORY_MAP.put(new Key("html",
                        internalEditorSpecClass == null ? internalEditorSpecClass = loadClass("com.belbelio.libs.oif.cm.CMInternalEditorSpec") : internalEditorSpecClass),
                        new EditorFieldFactory());
        FACTORY_MAP.put(new Key("html",
                        msieEditorSpecClass == null ? msieEditorSpecClass = loadClass("com.belbelio.libs.oif.cm.CMMsieEditorSpec") : msieEditorSpecClass),
                        new EditorFieldFactory());
        FACTORY_MAP.put(new Key("html",
                        htmlEditorSpecClass == null ? htmlEditorSpecClass = loadClass("com.belbelio.libs.oif.cm.CMHtmlEditorSpec") : htmlEditorSpecClass),
                        new EditorFieldFactory());
        FACTORY_MAP.put(new Key("html",
                        externalEditorSpecClass == null ? externalEditorSpecClass = loadClass("com.belbelio.libs.oif.cm.CMExternalEditorSpec") : externalEditorSpecClass),
                        new EditorFieldFactory());
        FACTORY_MAP.put(new Key("html",
                        wizardEditFieldSpecClass == null ? wizardEditFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMWizardEditFieldSpec") : wizardEditFieldSpecClass),
                        new WizardEditorFieldFactory());
        // A null spec class is stored as java.lang.Object, so this entry matches date attributes
        // that declare no edit field spec at all.
        FACTORY_MAP.put(new Key("date", null),
                        new DateFieldFactory());
        FACTORY_MAP.put(new Key("date",
                        wizardEditFieldSpecClass == null ? wizardEditFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMWizardEditFieldSpec") : wizardEditFieldSpecClass),
                        new WizardEditorFieldFactory());
        FACTORY_MAP.put(new Key("enum",
                        radiobuttonsSpecClass == null ? radiobuttonsSpecClass = loadClass("com.belbelio.libs.oif.cm.CMRadiobuttonsSpec") : radiobuttonsSpecClass),
                        new RadioButtonsFactory());
        FACTORY_MAP.put(new Key("enum",
                        selectFieldSpecClass == null ? selectFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMSelectFieldSpec") : selectFieldSpecClass),
                        new SelectFieldFactory());
        FACTORY_MAP.put(new Key("enum",
                        wizardEditFieldSpecClass == null ? wizardEditFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMWizardEditFieldSpec") : wizardEditFieldSpecClass),
                        new WizardEditorFieldFactory());
        FACTORY_MAP.put(new Key("multienum",
                        checkboxesSpecClass == null ? checkboxesSpecClass = loadClass("com.belbelio.libs.oif.cm.CMCheckboxesSpec") : checkboxesSpecClass),
                        new CheckboxesFactory());
        FACTORY_MAP.put(new Key("multienum",
                        multiSelectFieldSpecClass == null ? multiSelectFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMMultiSelectFieldSpec") : multiSelectFieldSpecClass),
                        new MultiSelectFieldFactory());
        FACTORY_MAP.put(new Key("multienum",
                        wizardEditFieldSpecClass == null ? wizardEditFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMWizardEditFieldSpec") : wizardEditFieldSpecClass),
                        new WizardEditorFieldFactory());
        // Link lists get two entries, one for no spec and one for an explicit link list spec, and
        // both share the same factory type.
        FACTORY_MAP.put(new Key("linklist", null),
                        new LinkListFieldFactory());
        FACTORY_MAP.put(new Key("linklist",
                        linkListFieldSpecClass == null ? linkListFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMLinkListFieldSpec") : linkListFieldSpecClass),
                        new LinkListFieldFactory());
        FACTORY_MAP.put(new Key("linklist",
                        wizardEditFieldSpecClass == null ? wizardEditFieldSpecClass = loadClass("com.belbelio.libs.oif.cm.CMWizardEditFieldSpec") : wizardEditFieldSpecClass),
                        new WizardEditorFieldFactory());
    }
    
    /**
     * Builds the edit field for one attribute of the given content; the content may be null, in
     * which case no initial value is filled in. It throws IllegalArgumentException when no factory
     * is registered for a type/spec pair, or when a multi-spec entry does not yield an
     * EditorField.
     */
    public static Field getField(BrowseManager browseManager,
            ObjectNode parent, CMModifiableContent content, CMAttribute attribute)
            throws OifException {

        // The list is read as raw objects, and each element is cast to CMEditFieldSpec.
        final List editFieldSpecs = attribute.getEditFieldSpecs();
        // By operator precedence this reads "no specs, or exactly one spec and the name is not
        // blob". For example, an attribute named "blob" with one spec still takes the multi-editor
        // path below.
        if ((editFieldSpecs == null) || editFieldSpecs.isEmpty()
                || (editFieldSpecs.size() == 1) && !"blob".equals(attribute.getName())) {
            final CMEditFieldSpec editFieldSpec;
            if ((editFieldSpecs == null) || editFieldSpecs.isEmpty()) {
                editFieldSpec = null;
            } else {
                editFieldSpec = (CMEditFieldSpec)editFieldSpecs.get(0); 
            }
            // A null postfix leaves the field name as plain "attrField-" plus the attribute name.
            return getFieldInternal(browseManager, attribute, content, parent, editFieldSpec, null);
        }

        // The wrapper takes the attribute's own name and title, and each inner field is added to
        // it in the order of the spec list.
        final MultiEditorField multiField = new MultiEditorField(attribute.getName(),
                attribute.getDisplayTitle());
        // The index becomes the name postfix, so specs 0, 1 and 2 of attribute "body" give the
        // names "attrField-body0", "attrField-body1" and "attrField-body2".
        int i = 0;
        for (final Iterator iter = editFieldSpecs.iterator(); iter.hasNext();) {
            final CMEditFieldSpec editFieldSpec = (CMEditFieldSpec)iter.next();
            final Field field = getFieldInternal(browseManager, attribute, content, parent,
                    editFieldSpec, String.valueOf(i));
            // Only EditorField results can be combined. A text field, or the null returned for a
            // hidden spec, ends the whole call with an exception.
            if (!(field instanceof EditorField)) {
                throw new IllegalArgumentException("cannot add edit field to multi editor field " +
                        "for attribute '" + attribute + "'");
            }
            multiField.addSingleEditorField((EditorField)field);
            i++;
        }
        return multiField;
    }
    
    /**
     * Looks up the factory, names the field, lets the factory build it, then fills in the current
     * value and the help text. It returns null for a hidden spec.
     */
    private static Field getFieldInternal(BrowseManager browseManager,
                                          CMAttribute attribute,
                                          CMModifiableContent content,
                                          ObjectNode parent, CMEditFieldSpec spec,
                                          String namePostfix)
                                          throws OifException {
        
        final String type = attribute.getType();
        // The key uses the spec's runtime class rather than its declared type, so the concrete
        // spec subclass decides the factory.
        final Key key = new Key(type, spec == null ? null : spec.getClass());
        // Hidden specs return before the table lookup, so they need no registration for any type.
        if (spec instanceof CMHiddenFieldSpec) return null;
        // If no entry exists, the attribute type and spec class combination is not supported.
        final Factory factory = (Factory)FACTORY_MAP.get(key);
        if (factory == null) {
            throw new IllegalArgumentException(
                "Cannot create edit field for " + "attribute '" + attribute + "'.");
        }
        final String attributeName = attribute.getName();
        // The postfix is appended with no separator. The prefix keeps attribute fields apart from
        // other fields in the same form.
        String fieldName = "attrField-" + attributeName;
        if (namePostfix != null) {
            fieldName += namePostfix;
        }
        // Factories receive the content and the parent node as given; only some of them store
        // them.
        Field field = factory.getField(browseManager, attribute, content, parent, spec, fieldName);
        // The stored value is copied in only when the field takes a value, content was supplied,
        // and the content actually has a value for this attribute name; otherwise the field keeps
        // whatever value the factory gave it.
        if (field != null && field.hasFieldValue() && content != null) {
            final CMAttributeValue av = content.getAttributeValue(attributeName);
            if (av != null) field.setFieldValue(av.getEditableValue());
        }
        // Help text is applied whether or not a value was set.
        if (field != null) {
            field.setHelpText(attribute.getHelpText());
        }
        return field;
    }

    /**
     * Composite table key of attribute type string and spec class. Both parts must be non-null for
     * equals and hashCode to work, which is why the constructor replaces a null spec.
     */
    private static class Key {
        private Class _spec;
        private String _type;

        /**
         * objectClass is shared with the outer class and resolved lazily on the first null spec.
         */
        public Key(String type, Class spec) {
            this._type = type;
            // a missing spec is keyed as java.lang.Object
            if (spec == null) {
                if (AttributeFieldFactory.objectClass == null) {
                    _spec = AttributeFieldFactory.objectClass = loadClass("java.lang.Object");
                } else {
                    _spec = AttributeFieldFactory.objectClass;
                }
            } else {
                _spec = spec;
            }
        }

        /**
         * Two keys are equal only when the type strings match and the spec classes are identical.
         * Class equality is identity, so no subclass relation is considered.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Key)) return false;
            final Key rhs = (Key)o;
            return _type.equals(rhs._type) && _spec.equals(rhs._spec);
        }

        /**
         * Combines both parts in the usual 17/37 pattern: the result is 37 times (37 times 17 plus
         * the type hash) plus the spec hash. It is consistent with equals because it uses the same
         * two fields.
         */
        public int hashCode() {
            int result = 17;
            result = 37 * result + _type.hashCode();
            result = 37 * result + _spec.hashCode();
            return result;
        }
    }
    
    /**
     * Casts the spec to CMTextFieldSpec, so it must only be registered under that spec class. The
     * initial value is null here and is filled in later by getFieldInternal.
     */
    private static class TextFieldFactory implements Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute attribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName) {
            return new TextField(
                fieldName,
                attribute.getDisplayTitle(),
                null,
                ((CMTextFieldSpec)spec).getWidth(),
                ((CMTextFieldSpec)spec).getMaximumLength());
        }
    }
    
    /**
     * Takes rows and columns from the text area spec. The final flag marks the content as code.
     */
    private static class TextAreaFactory implements Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute attribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName) {
            // The flag is true only for attributes of type "html". String and text attributes
            // using a text area get false.
            final boolean isCode = "html".equals(attribute.getType());
            return new TextArea(
                fieldName,
                attribute.getDisplayTitle(),
                null,
                ((CMTextAreaSpec)spec).getRows(),
                ((CMTextAreaSpec)spec).getColumns(), isCode);
        }
    }
    
    /**
     * Same shape as the text field factory, but builds a PasswordField with the width and maximum
     * length from a CMPasswordFieldSpec.
     */
    private static class PasswordFieldFactory implements Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute attribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName) {
            return new PasswordField(
                fieldName,
                attribute.getDisplayTitle(),
                null,
                ((CMPasswordFieldSpec)spec).getWidth(),
                ((CMPasswordFieldSpec)spec).getMaximumLength());
        }
    }
    
    /**
     * Unlike the simple fields, the editor field keeps the parent node, the content and the spec
     * itself. These are the only fields the multi-editor path accepts.
     */
    private static class EditorFieldFactory implements Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute attribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName) {
            return new EditorField(fieldName, attribute.getName(),
                                   attribute.getDisplayTitle(),
                                   parent,
                                   content,
                                   spec);
        }
    }
    
    /**
     * Also receives the browse manager, which only this factory passes on to the field it builds.
     */
    private static class WizardEditorFieldFactory implements Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute attribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName) {
            return new WizardEditorField(browseManager, fieldName, attribute.getName(), attribute.getDisplayTitle(), parent, content, spec);
        }
    }
    
    /**
     * Ignores the spec; the date format comes from the current session's user info, so a session
     * must be active when this runs.
     */
    private static class DateFieldFactory implements Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute attribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName) {
            return new DateField(
                fieldName,
                attribute.getDisplayTitle(),
                SessionData.getInstance().getUserInfo().getUserDateFormat());
        }
    }
    
    /**
     * Shared logic for enum-style fields. It turns the attribute's possible values and titles into
     * selection items, then lets a subclass choose the field class and presentation type.
     */
    private static abstract class SelectionFactory implements Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute cmAttribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName) {
            // The cast assumes every attribute registered under enum or multienum is an
            // AbstractCMEnumAttribute.
            final AbstractCMEnumAttribute attribute = (AbstractCMEnumAttribute)cmAttribute;

            // Titles and values are consumed in parallel by position, so the title at index n
            // labels the value at index n.
            List titles = attribute.getPossibleValuesTitles();
            List values;
            values = attribute.getPossibleValues();
            // Without titles, each value string is wrapped as localized text and shows as its own
            // label; for example, values "red" and "blue" become titles "red" and "blue".
            if (titles == null) {
                titles = convertToLocalizedStrings(attribute.getPossibleValues());
            }
            
            // The loop is driven by the values iterator, so the values list decides how many items
            // are made.
            Iterator titlesIterator = titles.iterator();
            Iterator valuesIterator = values.iterator();
            List items = new ArrayList(values.size());
            while (valuesIterator.hasNext()) {
                LocalizedString title = (LocalizedString)titlesIterator.next();
                String value = (String)valuesIterator.next();
                items.add(new StringSelectionItem(value, title, null));
            }
            final AbstractSelectionField field = getField(fieldName, attribute.getDisplayTitle(), items);
            // Only a multi-select spec sets a visible row count; the other spec kinds keep the
            // field's default size.
            if (spec instanceof CMMultiSelectFieldSpec) {
                field.setSize(((CMMultiSelectFieldSpec)spec).getRows());
            }
            field.setType(getFieldType());
            // Reads the nil-value option from the spec, so this path expects a spec to be present.
            field.setOffersNilValue(spec.offersNilValue());
            return field;
        }

        /**
         * Subclasses return the concrete field class, either single choice or multiple choice,
         * built from the item list.
         */
        abstract AbstractSelectionField getField(String fieldName, LocalizedString title, List values);
        abstract AbstractSelectionField.Type getFieldType();
    }

    /**
     * Single-choice enum shown as vertical buttons. The same presentation type is used by
     * CheckboxesFactory, and the field class decides between radio buttons and checkboxes.
     */
    private static class RadioButtonsFactory extends EnumFactory {
        AbstractSelectionField.Type getFieldType() {
            return AbstractSelectionField.BUTTONS_VERTICAL;
        }
    }

    private static class SelectFieldFactory extends EnumFactory {
        AbstractSelectionField.Type getFieldType() {
            return AbstractSelectionField.SELECT_FIELD;
        }
    }

    /**
     * Fixes the field class to EnumField for all single-choice factories; the final modifier keeps
     * subclasses limited to choosing the presentation type.
     */
    private static abstract class EnumFactory extends SelectionFactory {
        final AbstractSelectionField getField(String fieldName, LocalizedString title, List values) {
            return new EnumField(fieldName, title, values);
        }
    }

    /**
     * Multiple-choice enum shown as vertical buttons, which a MultiEnumField renders as
     * checkboxes.
     */
    private static class CheckboxesFactory extends MultiEnumFactory {
        AbstractSelectionField.Type getFieldType() {
            return AbstractSelectionField.BUTTONS_VERTICAL;
        }
    }

    private static class MultiSelectFieldFactory extends MultiEnumFactory {
        AbstractSelectionField.Type getFieldType() {
            return AbstractSelectionField.SELECT_FIELD;
        }
    }

    /**
     * Fixes the field class to MultiEnumField for all multiple-choice factories, in the same way
     * EnumFactory does for single choice.
     */
    private static abstract class MultiEnumFactory extends SelectionFactory {
        final AbstractSelectionField getField(String fieldName, LocalizedString title, List values) {
            return new MultiEnumField(fieldName, title, values);
        }
    }

    /**
     * Serves both the no-spec and the link-list-spec registrations, so the spec may be null here
     * and is checked before the cast.
     */
    private static class LinkListFieldFactory implements Factory {
        public Field getField(BrowseManager browseManager,
                              CMAttribute attribute, CMModifiableContent content,
                              ObjectNode parent, CMEditFieldSpec spec, String fieldName) {
            // With no spec the list defaults to extensible and the content is kept. A
            // non-extensible spec clears the local content reference before the field is built.
            boolean extensible = true;
            if (spec != null) {
                extensible = ((CMLinkListFieldSpec)spec).isExtensible();
                if (!extensible) {
                    content = null;
                }
            }
            // The object manager comes from the current session's user info, so this also needs an
            // active session.
            return new LinkListField(fieldName, SessionData.getInstance().getUserInfo().getObjectManager(), attribute.getDisplayTitle(), parent, content, true);
        }
    }

    /**
     * Wraps each string as LocalizedText, keeping the input order. Elements must be strings,
     * otherwise the cast fails.
     */
    private static final List convertToLocalizedStrings(List input) {
        final List result = new ArrayList(input.size());
        for (final Iterator i = input.iterator(); i.hasNext();) {
            result.add(new LocalizedText((String)i.next()));
        }
        return result;
    }

    /**
     * Resolves a class by name with Class.forName, which also initialises it; it is used for the
     * spec classes and for java.lang.Object.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Converts the checked exception into an Error, keeping the original as its cause, so
            // callers such as the static initialiser need no try block.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
