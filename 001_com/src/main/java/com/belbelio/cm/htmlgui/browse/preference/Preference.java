package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;

import org.w3c.dom.Element;

/**
 * Eine {@link Preference Einstellung} besteht aus einem {@link #getName()
 * Namen} und einem {@link #getValue() Wert} des {@link #getType() Typs}.
 * Weiterhin kann eine Einstellung als {@link #isGlobal() global}
 * gekennzeichnet sein.
 */
public interface Preference extends Xmlizable, Cloneable
{
    String getName();

    /**
     * Setzt die Einstellungen aus dem XML-Element ein.
     */
    void parseXml(Element xmlElement) throws ParseException;

    /**
     * Gibt zurück, ob diese Einstellung über mehrere Benutzer gelten soll.
     */
    boolean isGlobal();


    /**
     * Gibt an, ob die Einstellung fixiert ist und nicht überschrieben
     * werden darf.
     */
    boolean isFixed();


    /**
     * Gibt den Wert der Einstellung zurück.
     */
    Object getValue();

    /**
     * Gibt die Klasse des Wertes ({@link #getValue()}) zurück.
     */
    Class getType();
    
    /**
     * Redeclared so that callers can copy a preference through this interface. Object.clone itself
     * is protected. Implementations such as CollectionPreference also copy their mutable item
     * preference and value.
     */
    Object clone() throws CloneNotSupportedException;
}
