/*
 * Immutable record of one content-management object as read from the XML API, holding its
 * identifiers, paths, type, edit state and the metadata of its content version. The constructor
 * sets every field once, and the getters only read them afterwards. The one derived value is the
 * visible path, whose file extension is swapped for the content type.
 */
package com.belbelio.cm.webdav.accessor;

import com.belbelio.libs.xmlapi.XMLAPICalendar;

public class CMObject
{
  private final String _id, _name, _visiblePath, _path, _displayTitle,
    _type, _contentId, _contentType, _editor;

  private final XMLAPICalendar _lastModified;

  private final boolean _isPublication, _isEdited;

  private final int _blobLength;

  public CMObject(String id, String name, String path, boolean isEdited,
      String editor, String visiblePath, String displayTitle,
      XMLAPICalendar lastModified, String contentType, int blobLength,
      String type, String contentId)
  {
    _id = id;
    _name = name;
    _path = path;
    _isEdited = isEdited;
    _editor = editor;
    _displayTitle = displayTitle;
    _lastModified = lastModified;
    _type = type;
    _contentId = contentId;
    _contentType = contentType;
    _blobLength = blobLength;
    // Requires a non-null type, since equals is called on it.
    _isPublication = type.equals("publication");
    // the extension of the visible path is replaced by the content type
    int dotPos = visiblePath.lastIndexOf('.');
    // Only a dot after the last slash counts as an extension. For example, "/docs/report.txt" with
    // content type "pdf" becomes "/docs/report.pdf", while "/v1.2/readme" keeps its path because
    // its dot lies in a folder name.
    if (dotPos != -1 && dotPos > visiblePath.lastIndexOf('/')) {
      _visiblePath = new StringBuffer()
        .append(visiblePath.substring(0, dotPos)).append(".")
        .append(contentType).toString();
    } else
      _visiblePath = visiblePath;
  }

  public String getId()
  {
    return _id;
  }

  public String getName()
  {
    return _name;
  }

  public String getVisiblePath()
  {
    return _visiblePath;
  }

  public String getPath()
  {
    return _path;
  }

  public boolean isEdited()
  {
    return _isEdited;
  }

  public String getEditor()
  {
    return _editor;
  }

  public String getDisplayTitle()
  {
    return _displayTitle;
  }

  public XMLAPICalendar getLastModified()
  {
    return _lastModified;
  }

  public String getContentId()
  {
    return _contentId;
  }

  public String getContentType()
  {
    return _contentType;
  }

  public String getType()
  {
    return _type;
  }

  public boolean isPublication()
  {
    return _isPublication;
  }

  public int getBlobLength()
  {
    return _blobLength;
  }

  public String toString()
  {
    // Lists only id, name, visible path, display title and type; the other fields are left out.
    return new StringBuffer().append("(id=").append(_id).append(", name=")
      .append(_name).append(", visiblePath=").append(_visiblePath)
      .append(", displayTitle=").append(_displayTitle)
      .append(", type=").append(_type).append(")").toString();
  }
}
