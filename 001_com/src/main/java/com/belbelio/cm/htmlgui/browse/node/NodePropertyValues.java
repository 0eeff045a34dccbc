/*
 * Holds a snapshot of one node's column values, computed once at construction and keyed by column
 * key, so that the snapshots can be sorted. Sorting uses a chain of SortCriteria: the first
 * criterion decides, and later ones only break ties. CollateSortCriteria compares values as text
 * with a collator taken from a shared cache keyed by locale list. setSortProperty must be called
 * before compareTo, or comparison throws.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NodePropertyValues implements Comparable {

  private final Node _node;
  private SortCriteria _sortCriteria;
  /**
   * Keys are the String returned by ColumnSpecification.getKey(), so both getValue overloads read
   * the same entries.
   */
  private final Map _values; // ColumnSpecification.Key -> Object
  /**
   * Shared by every instance and guarded by synchronizing on the map itself; one collator is
   * cached per distinct locale list.
   */
  private static final Map _collators = new HashMap(); // List -> Collator


  /**
   * Values are fetched from the node only here, so later changes to the node are not seen by this
   * snapshot.
   */
  protected NodePropertyValues(Node node, Collection properties, List locales, ViewConfig viewConfig) {
    _node = node;
    _values = new HashMap();
    Iterator i = properties.iterator();
    while (i.hasNext()) {
      ColumnSpecification property = (ColumnSpecification) i.next();
      Object value = node.getPropertyValue(property, locales, viewConfig);
      _values.put(property.getKey(), value);
    }
  }


  /**
   * A null list is treated as the empty list. Equal lists share one cached collator, so a list
   * used as a key must not be changed afterwards.
   */
  public static Collator getCollator(List locales) {
    if (locales == null) {
      locales = Collections.EMPTY_LIST;
    }
    synchronized (_collators) {
      Collator collator = (Collator) _collators.get(locales);
      if (collator == null) {
        collator = createCollator(locales);
        _collators.put(locales, collator);
      }
      return collator;
    }
  }


  /**
   * Concatenates the rules of each locale's collator in list order and builds one combined
   * collator from them. If the combined rules fail to parse, the first locale's collator is used;
   * an empty list gives the default locale's collator.
   */
  private static Collator createCollator(List locales) {
    if (!locales.isEmpty()) {
      String rules = "";
      Iterator i = locales.iterator();
      while (i.hasNext()) {
        rules += ((RuleBasedCollator) Collator.getInstance((Locale) i.next())).getRules();
      }
      try {
        return new RuleBasedCollator(rules);
      } catch (ParseException e) {
        return Collator.getInstance((Locale) locales.get(0));
      }
    }
    return Collator.getInstance();
  }


  public Node getNode() {
    return _node;
  }

  public void setSortProperty(SortCriteria criteria) {
    _sortCriteria = criteria;
  }

  public Object getValue(ColumnSpecification property) {
    return getValue(property.getKey());
  }

  public Object getValue(String key) {
    return _values.get(key);
  }

  /**
   * Only this object's criteria are checked; the other object's criteria play no part.
   */
  protected boolean comparable(Object other) {
    return other != null &&
        other instanceof NodePropertyValues &&
        _sortCriteria != null;
  }

  /**
   * Two snapshots are equal when they belong to equal nodes, whatever their values.
   */
  public boolean equals(Object other) {
    return other != null &&
        other instanceof NodePropertyValues &&
        ((NodePropertyValues) other).getNode().equals(_node);
  }

  public int compareTo(Object o) {
    if (comparable(o)) {
      return _sortCriteria.compare(this, (NodePropertyValues) o);
    }
    throw new IllegalArgumentException("cannot compare with: " + o);
  }

  /**
   * A linked chain of sort keys: each link compares one property and passes ties to the next link.
   */
  public static class SortCriteria {

    private String _propertyKey;
    private boolean _ascending;
    private SortCriteria _next;

    public SortCriteria(String propertyKey, boolean ascending, SortCriteria next) {
      _propertyKey = propertyKey;
      _ascending = ascending;
      _next = next;
      // Drops the first later link with the same key, so a key is not compared twice. For example,
      // a new "+name" placed before "-date-name" gives "+name-date". The passed chain is changed
      // in place.
      removeDuplicateProperties(propertyKey);
    }

    private final void removeDuplicateProperties(String propertyKey) {
      if (_next != null) {
        if (_next.getPropertyKey().equals(propertyKey)) {
          _next = _next._next;
        } else {
          _next.removeDuplicateProperties(propertyKey);
        }
      }
    }

    public int compare(NodePropertyValues v1, NodePropertyValues v2) {
      Comparable p1 = (Comparable) v1.getValue(_propertyKey);
      Comparable p2 = (Comparable) v2.getValue(_propertyKey);

      int c;
      // Null values sort after non-null ones when ascending. For example, null against "a" gives
      // 1; descending order negates this, so nulls then come first.
      if (p1 == null) {
        if (p2 == null) {
          c = 0;
        } else {
          c = 1;
        }
      } else {
        if (p2 == null) {
          c = -1;
        } else {
          c = compareValues(p1, p2);
        }
      }

      if (c != 0) {
        return _ascending ? c : -c;
      }

      // Equal values fall through to the next criterion; the end of the chain reports equality.
      if (_next != null) {
        return _next.compare(v1, v2);
      }

      return 0;
    }

    /**
     * Can be overwritten to implement special sortings.
     * @param v1 non-null property value
     * @param v2 non-null property value
     * @return &lt;0 iff v1 &lt; v2 , 0 iff v1 = v2 , &gt; 0 iff v1 &gt; v2
     */
    protected int compareValues(Comparable v1, Comparable v2) {
      return v1.compareTo(v2);
    }

    public final boolean isAscending() {
      return _ascending;
    }

    public String getPropertyKey() {
      return _propertyKey;
    }

    public String toString() {
      // Renders the chain as signed keys, for example "+name-date".
      return
          (_ascending ? "+" : "-") + _propertyKey + (_next != null ? _next.toString() : "");
    }
  }

  /**
   * Compares values as text with a collator for the session user's preferred locales, so ordering
   * follows those locales' rules.
   */
  public static class CollateSortCriteria extends SortCriteria {
    private final Collator _collator;
    /**
     * Field initializers run after the super constructor and before the body, so the locales are
     * set when getCollator is called below.
     */
    private final List _locales = SessionData.getInstance().getUserInfo().getPreferredLocales();

    public CollateSortCriteria(String propertyKey, boolean ascending, SortCriteria next) {
      super(propertyKey, ascending, next);
      _collator = getCollator(_locales);
    }

    protected int compareValues(Comparable v1, Comparable v2) {
      return _collator.compare(getStringValue(v1), getStringValue(v2));
    }

    /**
     * Strings pass through unchanged. LocalizedString values are resolved for the user's locales,
     * and other values use toString().
     */
    private Comparable getStringValue(Comparable value) {
      if (!(value instanceof String)) {

        if (value instanceof LocalizedString) {
          value = ((LocalizedString) value).get(_locales);
        } else {
          value = value.toString();
        }
      }
      return value;
    }

  }
}
