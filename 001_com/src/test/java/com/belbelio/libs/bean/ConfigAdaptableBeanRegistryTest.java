/*
 * Checks a registry that builds bean definitions from the beans child of a configuration element,
 * below a parent application context. The anonymous subclass reads that child from the _config
 * field, so the test sets the field and then calls initialized to load it. Before that call no
 * bean is known; after it, beans can refer to parent beans, lookups by type return only matching
 * beans, and a later initialization with an empty configuration drops the former beans.
 */
package com.belbelio.libs.bean;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.StaticApplicationContext;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reading bean definitions from a configuration element into a factory below the application
 * context.
 */
public class ConfigAdaptableBeanRegistryTest extends TestCase {

    private Element _config;

    private final ConfigAdaptableBeanRegistry _registry = new ConfigAdaptableBeanRegistry() {
        protected Element getBeansElement() {
            // The test relies on this being read at each initialization, so reassigning _config
            // changes what the next initialized call loads.
            return getElement(_config, "beans");
        }
    };

    public void testInitialized() throws Exception {
        StaticApplicationContext parent = new StaticApplicationContext();
        // The parent holds a list that bean b takes as its constructor argument.
        parent.getBeanFactory().registerSingleton("parentList", Arrays.asList(new String[] { "x" }));
        parent.refresh();
        _registry.setApplicationContext(parent);
        try {
            _registry.getBean("a");
            fail("bean found before initialization");
        } catch (NoSuchBeanDefinitionException expected) {
        }

        _config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                new StringReader("<config><other/><beans>"
                        + "<bean id='a' class='java.util.ArrayList'/>"
                        + "<bean id='b' class='java.util.ArrayList'><constructor-arg ref='parentList'/></bean>"
                        + "<bean id='c' class='java.lang.StringBuffer'/>"
                        + "</beans></config>"))).getDocumentElement();
        _registry.initialized();
        assertEquals(Arrays.asList(new String[] { "x" }), _registry.getBean("b"));
        // Beans of the parent are returned through the registry itself as the same instance.
        assertSame(parent.getBean("parentList"), _registry.getBean("parentList"));
        Collection lists = _registry.getBeans(List.class);
        // Only a and b are lists, so the StringBuffer bean c is left out, and the order follows
        // the configuration.
        assertEquals(Arrays.asList(new Object[] { _registry.getBean("a"), _registry.getBean("b") }),
                lists);
        Iterator i = lists.iterator();
        i.next();
        // Removing from the returned collection leaves the registry unchanged, as the next count
        // shows.
        i.remove();
        assertEquals(2, _registry.getBeans(List.class).size());

        // a new initialization replaces the beans
        _config = _config.getOwnerDocument().createElement("config");
        // The new config element has no beans child, so no bean is defined.
        _registry.initialized();
        assertTrue(_registry.getBeans(List.class).isEmpty());
        try {
            _registry.getBean("a");
            fail("bean of the former configuration found");
        } catch (NoSuchBeanDefinitionException expected) {
        }
    }
}
