/*
 * Binds a file-upload form field to a child object of one parent in the content store, so that one
 * upload either creates a new child or replaces the content of an existing one. Callers configure
 * it through setObjClassHandle, setObjectName, setReplace and setObjectId. Request parsing then
 * runs computeRawValueFromRequest and processInput, which check the file's extension against an
 * object class and resolve the target child. Finally, upload creates or reuses that child, adjusts
 * its class and content type, and streams the temporary file into its "blob" attribute. The raw
 * value holds the target's object id and the parsed value its handle, while the superclass field
 * value keeps the uploaded file itself.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.component.FileField;
import com.belbelio.cm.htmlgui.browse.component.UnrecognizedCharsetException;
import com.belbelio.cm.htmlgui.browse.object.AutoEditPage;
import com.belbelio.libs.fileutil.UploadedFile;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.oif.cm.CMModifiableObject;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.StreamableBinary;
import com.belbelio.libs.oif.cm.StreamableText;
import com.belbelio.libs.page.IllegalInputException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class FileUploadField extends FileField {
    private static final String ERROR_EMPTY_UPLOAD = "error_emptyUpload";
    private static Log _log = LogFactory.getLog(FileUploadField.class);
    private final CMObjectHandle _parentHandle;
    /**
     * When true, an upload writes into the resolved existing child instead of always creating a
     * new one, and processInput looks up a target even when no id was submitted.
     */
    private boolean _replace;
    private String _objectName;
    /**
     * Preset class for the upload; when null, the class is picked from the parent's valid create
     * classes for the file extension.
     */
    private CMObjClassHandle _objClassHandle;


    FileUploadField(String name, CMObjectHandle parentHandle, int size) {
        super(name, null, null, size);
        _parentHandle = parentHandle;
        _log.debug("created on parent: " + parentHandle.getObjectId());
    }


    public void setObjClassHandle(CMObjClassHandle objClassHandle) {
        _objClassHandle = objClassHandle;
    }


    public void setObjectName(String objectName) {
        _log.debug("set object name: " + objectName);
        _objectName = objectName;
        // Drops the resolved target without clearing the last error, so a handle found under the
        // previous name is not reused.
        setFieldValue(null, false);
    }


    public void setReplace(boolean replace) {
        _log.debug("setting replace to: " + replace);
        _replace = replace;
    }


    /**
     * Reports a value in every state, including when no file was uploaded and the parsed value is
     * null.
     */
    public boolean hasFieldValue() {
        return true;
    }


    /**
     * Returns the resolved target handle, not the uploaded file; the file is reached through
     * getUploadedFile.
     */
    public Object getFieldValue() throws UnsupportedOperationException {
        return getParsedValue();
    }


    public void setFieldValue(Object value) {
        setFieldValue(value, true);
    }


    void setObjectId(String objectId) {
        _log.debug("set object id: " + objectId + ", " + (_replace ? "replace" : "create"));
        CMObjectHandle objectHandle = null;
        // The lookup runs when replacing or when an id is given; with an empty id, fetchChild
        // matches by _objectName instead. Otherwise the target becomes null, and upload will then
        // create a new child.
        if (_replace || (objectId != null && objectId.length() > 0)) {
            try {
                objectHandle = fetchChild(_objectName, objectId);
            } catch (OifException e) {
                throw new IllegalStateException("parent or child not found");
            }
        }    
        setFieldValue(objectHandle, true);
    }


    /**
     * Accepts only a CMObjectHandle or null. A handle also sets the raw value to its object id,
     * null leaves the raw value untouched and only clears the parsed value, and anything else
     * throws IllegalArgumentException.
     */
    private void setFieldValue(Object value, boolean clearLastError) {
        _log.debug("set field value: " + value);
        if (clearLastError) {
            setLastError(null);
        }
        if (value instanceof CMObjectHandle) {
            setRawValue(((CMObjectHandle) value).getObjectId());
        } else if (value != null) {
            throw new IllegalArgumentException("illegal argument: " + value);
        }
        setParsedValue(value);
    }


    /**
     * An unsupported extension does not abort parsing: it is recorded as the field's last error,
     * with the extension as the message argument, and the superclass still computes the raw value.
     */
    protected String computeRawValueFromRequest(Object uploaded) {
        if (uploaded instanceof UploadedFile) {
            UploadedFile file = (UploadedFile) uploaded;
            _log.debug("uploaded file: " + file.getFileName());
            try {
                determineObjectClass(_parentHandle, file.extractExtension(), _objClassHandle);
            } catch (IllegalStateException e) {
                setLastError(new LocalizedMessage(
                    "error_unsupportedContentType",
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    new Object[] {file.extractExtension()}));
            } catch (OifException e) {
                throw new IllegalStateException("parent or preset objClass not found");
            }
        }
        super.computeRawValueFromRequest(uploaded);
        return getRawValue();
    }
    

    /**
     * Resolves the target handle after the superclass has parsed the upload; an absent file yields
     * null, and a zero-length temporary file is rejected as an empty upload.
     */
    protected Object processInput() throws IllegalInputException {
        super.processInput();
        if (getUploadedFile() == null) {
            return null;
        }

        if (getUploadedFile().getTemporaryFile().length() < 1) {
            throw new IllegalInputException(
                new LocalizedMessage(ERROR_EMPTY_UPLOAD, "com.belbelio.cm.htmlgui.browse.localizer", null));
        }

        String uploadedObjectId = getRawValue();
        _log.debug("process input: '" + uploadedObjectId + "'");
        // The raw value is the object id. For example, with _replace false and an empty id this
        // returns null, so upload creates a fresh child.
        if (_replace || (uploadedObjectId != null && uploadedObjectId.length() > 0)) {
            try {
                return fetchChild(_objectName, uploadedObjectId);
            } catch (OifException e) {
                throw new IllegalArgumentException("parent or current object missing");
            }
        }
        return null;
    }


    /**
     * Stores the uploaded file and does nothing when there is none. The class is determined again
     * here, so an unsupported extension now throws IllegalStateException instead of only being
     * recorded as an error.
     */
    public void upload(BrowseManager viewManager) throws OifException, IOException {
        if (getUploadedFile() == null) {
            return;
        }
        CMObjectHandle objectHandle = (CMObjectHandle) getParsedValue();
        String contentType = getUploadedFile().extractExtension();
        CMObjClassHandle objClassHandle =
            determineObjectClass(_parentHandle, contentType, _objClassHandle);

        _log.debug("_replace=" + _replace + ", handle=" + objectHandle);
        // A new child is created whenever no target was resolved or replacing is off, even if a
        // target handle exists; the new handle becomes the field value without clearing the last
        // error.
        if (objectHandle == null || !_replace) {
            objectHandle = createObject(objClassHandle);
            setFieldValue(objectHandle, false);
        }
        CMModifiableContent content =
            adjustObject(objectHandle, contentType, objClassHandle, viewManager);
        // adjustObject returns unstored content; it is stored only after the blob has been
        // streamed into it.
        stream(content);
        content.store();
    }


    private UploadedFile getUploadedFile() {
        return (UploadedFile) super.getFieldValue();
    }


    private void stream(CMModifiableContent content) throws OifException, IOException {
        CMAttributeValue blobAV = content.getAttributeValue("blob");
        // The stream is closed in the finally block whether or not the upload succeeds; a reader
        // wrapping it is not closed separately.
        InputStream uploadedStream = new FileInputStream(getUploadedFile().getTemporaryFile());
        try {
            if (blobAV instanceof StreamableText) {
                Reader uploadedReader;
                try {
                    // Text blobs are decoded with the field's charset, or with the platform
                    // default when that charset is not recognized; any other attribute is written
                    // as binary.
                    String charset = getCharset();
                    uploadedReader = new InputStreamReader(uploadedStream, charset);
                } catch (UnrecognizedCharsetException e) {
                    // fall back to the platform default charset
                    uploadedReader = new InputStreamReader(uploadedStream);
                }
                ((StreamableText) blobAV).uploadValue(uploadedReader);
            } else {
                ((StreamableBinary) blobAV).uploadValue(uploadedStream);
            }
        } finally {
            uploadedStream.close();
        }
    }


    /**
     * Prepares the object for writing. It switches the object's class if that differs from the one
     * determined for the upload, and becomes its editor through AutoEditPage or, failing that,
     * take(null). It then returns a modifiable copy of the edited content, with its type set to
     * the file extension and not yet stored.
     */
    private CMModifiableContent adjustObject(
        CMObjectHandle objectHandle,
        String contentType,
        CMObjClassHandle objClassHandle,
        BrowseManager viewManager
    ) throws OifException, IOException {
        CMMiniObject object = objectHandle.fetchMiniObject();
        if (!objClassHandle.equals(object.getObjClassHandle())) {
            CMModifiableObject modifiableObject = objectHandle.createModifiableObject();
            modifiableObject.setObjClass(objClassHandle);
            modifiableObject.store();
        }
        if (!AutoEditPage.becomeEditor(objectHandle, viewManager)) {
            try {
                objectHandle.take(null);
            } catch (OifException e) {
                throw new IllegalStateException("cannot become editor of object: " + objectHandle.getObjectId());
            }
        }
        // The mini object is fetched again after the class change and the take, rather than
        // reusing the one fetched above.
        CMContent content = objectHandle.fetchMiniObject().getEditedContentHandle().fetchContent();
        CMModifiableContent modifiableContent = content.getHandle().createModifiableContent();
        if (!contentType.equals(modifiableContent.getType())) {
            modifiableContent.setType(contentType);
        }
        return modifiableContent;
    }


    /**
     * Uses the configured object name, or the name extracted from the uploaded file when none is
     * set.
     */
    private CMObjectHandle createObject(CMObjClassHandle objClassHandle) throws OifException {
        String name = _objectName;
        if (name == null) {
            name = getUploadedFile().extractName();
        }
        _log.info("create " + objClassHandle.getName() + " child: " + name);
        return _parentHandle.createChild(name, objClassHandle);
    }


    /**
     * Returns the preset class only if its content types include the extension, with no fallback
     * to the parent's classes. Without a preset, it takes the first of the parent's valid create
     * classes for that extension, chosen by the set's iteration order. Throws
     * IllegalStateException when neither applies.
     */
    private static CMObjClassHandle determineObjectClass(
        CMObjectHandle parentHandle,
        String contentType,
        CMObjClassHandle objClassHandle
    ) throws OifException {
        if (objClassHandle != null) {
            if (objClassHandle.fetchObjClass().getContentTypes().contains(contentType)) {
                return objClassHandle;
            }
        } else {
            Set set =
                parentHandle.fetchObject(false).getValidCreateObjectClassHandles(contentType);
            if (!set.isEmpty()) {
                return (CMObjClassHandle) set.iterator().next();
            }   
        }
        throw new IllegalStateException("unsupported content type: " + contentType);
    }


    /**
     * Scans the parent's children in order and returns the first match, or null. A non-empty id is
     * matched against object ids and the name is then ignored, while a null or empty id matches by
     * name. For example, id "" with name "report" finds the child named "report", and a miss is
     * logged as a warning because "" is not null.
     */
    private CMObjectHandle fetchChild(
        String objectName,
        String objectId
    ) throws OifException {
        _log.debug("fetch child: " + objectName + "#" + objectId);
        CMMiniObject parent = _parentHandle.fetchMiniObject();
        for (Iterator it = parent.fetchChildren().iterator(); it.hasNext();) {
            CMObjectHandle childHandle = (CMObjectHandle) it.next();
            CMMicroObject child = childHandle.fetchMiniObject(true);
            if (objectId != null && objectId.length() > 0) {
                if (childHandle.getObjectId().equals(objectId)) {
                    _log.debug("found child: " + objectId);
                    return childHandle;
                }
            } else if (objectName.equals(child.getName())) {
                _log.debug("found child: " + objectName);
                return childHandle;
            }
        }
        if (objectId != null) {
            _log.warn("missing child: " + objectId);
        } else {
            _log.debug("missing child: " + objectName);
        }
        return null;
    }


}
