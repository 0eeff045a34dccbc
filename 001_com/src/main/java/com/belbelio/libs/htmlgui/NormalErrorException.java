/*
 * Collects error messages and maps form field names to them, so that one exception can carry
 * several errors back to a page. Every registerError overload ends in registerError(String, List),
 * which appends the message and points each given field at it. The XMLAPIServerAnswerException
 * variants first turn the exception's code into its message. registerErrorsFromException merges
 * the errors of another exception into this one.
 */
package com.belbelio.libs.htmlgui;

import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Exception indicating the occurrence of some kind of error.
 */
public class NormalErrorException extends ViewException {
    private static final long serialVersionUID = -2938986380987268725L;

    private Map errorReferences = new HashMap();
    private List errorMessages = new ArrayList();

    private NormalErrorException() {}

    NormalErrorException(String message) {
        this();
        registerError(message);
    }

    public NormalErrorException(String message, String field) {
        this();
        registerError(message, field);
    }

    public NormalErrorException(XMLAPIServerAnswerException e) {
        this();
        registerError(e);
    }

    NormalErrorException(XMLAPIServerAnswerException e, String field) {
        this();
        registerError(e, field);
    }

    public void registerError(XMLAPIServerAnswerException e, List fields) {
        registerError(e.getCode().getErrorMessage(), fields);
    }

    public void registerError(XMLAPIServerAnswerException e) {
        registerError(e.getCode().getErrorMessage());
    }

    public void registerError(XMLAPIServerAnswerException e, String field) {
        registerError(e.getCode().getErrorMessage(), field);
    }

    public void registerError(String message, List fields) {
        errorMessages.add(message);

        if (fields != null) {
            for (Iterator i = fields.iterator(); i.hasNext();) {
                String field = (String) i.next();
                // References are 1-based. After the first message is appended the list size is 1,
                // so its fields map to 1. A field named again later is overwritten with the newer
                // number.
                errorReferences.put(field, new Integer(errorMessages.size()));
            }
        }
    }

    public void registerError(String message) {
        registerError(message, (List) null);
    }

    public void registerError(String message, String field) {
        registerError(message, Arrays.asList(new String[] { field }));
    }

    public void registerErrorsFromException(NormalErrorException e) {
        // The other exception's numbers are shifted by the count of messages held before the
        // merge. With 2 messages here, its reference 1 becomes 3, which is where its first message
        // lands after addAll.
        int lastErrorReferenceNumber = getErrorMessages().size();

        Iterator i = e.getErrorReferences().keySet().iterator();
        errorMessages.addAll(e.getErrorMessages());
        while (i.hasNext()) {
            String key = (String) i.next();
            if (getErrorReferences().get(key) == null) {
                Integer oldNumber = (Integer)e.getErrorReferences().get(key);
                getErrorReferences().put(key, new Integer(lastErrorReferenceNumber + oldNumber.intValue()));
            } else {
                // By the time this throws, all messages have been appended and keys visited
                // earlier in the loop were already put, so the merge is left half done.
                throw new IllegalStateException("There is an error message already registered for key '" + key + "'.");
            }
        }
    }

    public List getErrorMessages() {
        return errorMessages;
    }

    public Map getErrorReferences() {
        return errorReferences;
    }

}
