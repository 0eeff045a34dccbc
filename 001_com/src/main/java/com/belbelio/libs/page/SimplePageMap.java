package com.belbelio.libs.page;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A page map held in a hash map. It may be read and extended concurrently.
 */
public class SimplePageMap implements PageMap {

    private final Map _pageClasses = Collections.synchronizedMap(new HashMap());

    /**
     * @see PageMap#get(String)
     */
    public Class get(String pageName) {
        return (Class) _pageClasses.get(pageName);
    }

    /**
     * Adds the mapping; a former mapping of the name is replaced.
     *
     * @see PageMap#add(String, Class)
     */
    public void add(String pageName, Class pageClass) {
        _pageClasses.put(pageName, pageClass);
    }
}
