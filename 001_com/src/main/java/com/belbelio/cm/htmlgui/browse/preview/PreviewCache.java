/*
 * Keeps one session's previews as files in a temp directory named "preview" plus the session id.
 * Each entry is keyed by "/edited" or "/released" followed by the preview path. put wraps a
 * preview in a CachedPreview, which stores the file and records the content's last-modified date,
 * and then adds its includes the same way. get returns an entry only while that date is unchanged
 * on the server; otherwise it deletes the file and evicts the entry. cleanup deletes the files and
 * the whole directory.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.fileutil.FileUtils;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMPreview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreviewCache {
    private static Log _log = LogFactory.getLog(PreviewCache.class);

    /**
     * Maps each cache path to its CachedPreview. get, put, putIncludes and cleanup are all
     * synchronized on this cache.
     */
    private Map _previews = new HashMap();
    private File _tempDir;

    /**
     * For session id "ABC" the directory is "previewABC" under java.io.tmpdir.
     */
    PreviewCache(String sessionId) {
        _tempDir = new File(System.getProperty("java.io.tmpdir"), new StringBuffer()
                .append("preview")
                .append(sessionId)
                .toString());
        _log.debug(new StringBuffer()
                .append("initializing preview cache at: '").append(_tempDir.getPath())
                .append("'").toString());
        _tempDir.mkdir();
    }

    /**
     * Returns null both on a miss and on a stale entry. A stale entry's file is deleted and its
     * key removed first, so the caller's next put starts clean.
     */
    synchronized CMPreview get(String path, boolean preferEditedContents) {
        String cachePath = getCachePath(path, preferEditedContents);
        CachedPreview preview = (CachedPreview) _previews.get(cachePath);

        // isValid fetches the content's last-modified date again, so every hit still costs one
        // server lookup.
        if (preview != null && preview.isValid()) {
            _log.debug(new StringBuffer()
                    .append("returning cached preview: '").append(cachePath).append("'")
                    .toString());
        } else {
            if (preview != null) {
                _log.debug(new StringBuffer()
                        .append("destroying invalid preview cache: '")
                        .append(cachePath).append("'")
                        .toString());
                preview.destroy();
                _previews.remove(cachePath);
                preview = null;
            }
            _log.debug(new StringBuffer()
                    .append("missing preview cache: '").append(cachePath).append("'").toString());
        }
        return preview;
    }

    synchronized CMPreview put(
            CMPreview preview,
            CMObjectHandle handle,
            boolean preferEditedContents)
    throws IOException, OifException
    {
        // The CachedPreview is built, and its file written, before the map is touched, so if
        // building it throws, no entry is added for this path.
        CachedPreview cache = new CachedPreview(preview, handle, preferEditedContents);
        String cachePath = getCachePath(preview.getPath(), preferEditedContents);

        _log.debug(new StringBuffer()
                .append("adding preview cache: '").append(cachePath).append("'")
                .toString());
        _previews.put(cachePath, cache);
        // Each include is cached under its own path but checked against the same object handle, so
        // includes become stale together with the including object.
        putIncludes(preview, handle, preferEditedContents);
        return cache;
    }

    synchronized void putIncludes(
            CMPreview preview,
            CMObjectHandle handle,
            boolean preferEditedContents)
    throws IOException, OifException
    {
        for (Iterator i = preview.getIncludes().iterator(); i.hasNext();) {
            put((CMPreview) i.next(), handle, preferEditedContents);
        }
    }

    public synchronized void cleanup() {
        _log.debug(new StringBuffer()
                .append("destroying preview cache at: '").append(_tempDir.getPath())
                .append("'").toString());
        for (Iterator i = _previews.values().iterator(); i.hasNext();) {
            CachedPreview preview = (CachedPreview) i.next();
            preview.destroy();
        }
        if (_tempDir != null) {
            FileUtils.deleteTree(_tempDir);
        }
    }

    /**
     * Stores the preview beneath the "edited" or "released" subfolder of the temp directory and
     * returns the file that store produced.
     */
    File createCacheFile(CMPreview preview, boolean preferEditedContents) throws IOException {
        String cachePath = getCachePathPrefix(preferEditedContents);
        File cacheFile = preview.store(new File(_tempDir, cachePath));
        
        _log.debug(new StringBuffer()
                .append("caching preview cache file: '").append(cacheFile.getPath())
                .append("'")
                .toString());
        return cacheFile;
    }
    
    private static String getCachePath(String path, boolean preferEditedContents) {
        return new StringBuffer()
                .append(getCachePathPrefix(preferEditedContents))
                .append(path)
                .toString();
    }
    
    /**
     * For example, path "/a/b.html" with edited contents gives the key "/edited/a/b.html".
     */
    private static String getCachePathPrefix(boolean preferEditedContents) {
        return preferEditedContents ? "/edited" : "/released";
    }

    /**
     * A CMPreview whose stream is read from the stored file rather than the original preview. It
     * remembers the date used later to judge staleness.
     */
    private class CachedPreview extends CMPreview {
        private final CMObjectHandle _objectHandle;
        private final Date _lastModified;
        private final boolean _isEdited;
        private final File _file;

        CachedPreview(
                CMPreview preview,
                CMObjectHandle handle,
                boolean preferEditedContents)
        throws IOException, OifException
        {
            super(preview.getVisiblePath());

            // _isEdited and _objectHandle must be set before getLastModified runs, because it
            // reads both.
            _isEdited = preferEditedContents;
            _objectHandle = handle;
            _lastModified = getLastModified();
            _file = PreviewCache.this.createCacheFile(preview, _isEdited);
        }

        /**
         * Picks the mini object and content handle for the edited or released side, as the flag
         * says, and returns the content's last-modified date.
         */
        private Date getLastModified() throws OifException {
            return PreviewRequest.getContentHandle(
                    _isEdited,
                    PreviewRequest.getMiniObject(_isEdited, _objectHandle))
                .fetchContent()
                .getLastModified();
        }
        
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(_file);
        }
        
        /**
         * Any fetch error counts as invalid, so get evicts the entry rather than serving a file it
         * cannot check.
         */
        private boolean isValid() {
            try {
                return _lastModified.equals(getLastModified());
            } catch (OifException e) {
                return false;
            }
        }
        
        private void destroy() {
            PreviewCache._log.debug(new StringBuffer()
                    .append("destroying preview cache file: '").append(_file.getPath())
                    .append("'")
                    .toString());
            _file.delete();
        }
    }

}
