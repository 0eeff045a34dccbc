package com.belbelio.libs.page;

/**
 * A class capable of mapping a page name to the class of a page.
 * <p>
 * Note: As this class uses reflections to instantiate an object to build the
 * desired page, the class must have a constructor which accepts the name
 * of the page.
 */
public interface PageMap {

    /**
     * Returns the corresponding page class of a page.
     *
     * @param pageName
     *            The name of the page. The name does not include the identifier.
     *            E.g. "startpage".
     *
     * @return <code>null</code> if the page is unknown.
     */
    public Class get(String pageName);

    /**
     * Adds a mapping from the preferred name of a page to its associated class.
     *
     * @param pageName
     *            The preferred name of a page.
     * @param pageClass
     *            The page class.
     */
    public void add(String pageName, Class pageClass);
}
