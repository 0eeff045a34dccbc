package com.belbelio.libs.bean;

import com.belbelio.libs.util.MissingDefaultImplementationError;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.DescriptiveResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A registry of beans whose Spring bean definitions come from a configuration element (a
 * <code>&lt;beans&gt;</code> element, e.g. from the CM's system configuration) instead of a file.
 * The beans live in a bean factory of their own whose parent is the application context, so they
 * can refer to the beans of the application. The definitions are read on each
 * {@link #initialized()}.
 */
public abstract class ConfigAdaptableBeanRegistry extends AbstractBean
		implements InitializationPostProcessor {

	/** The log, named after the runtime class. */
	protected final Log logger = LogFactory.getLog(getClass());

	private volatile DefaultListableBeanFactory _beanFactory;

	/**
	 * Returns the element holding the bean definitions, or null if there are none.
	 */
	protected abstract Element getBeansElement();

	/**
	 * Returns the first child element of the parent with the given name.
	 *
	 * @param parent the parent element, may be null
	 * @param name the name of the child element
	 * @return the child element, or null if the parent is null or has no such child
	 */
	protected Element getElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Reads the bean definitions of {@link #getBeansElement()} into a new bean factory and creates
	 * its singletons; the new factory replaces the former one, whose singletons are destroyed.
	 *
	 * @throws org.springframework.beans.BeansException if a definition is invalid or a bean
	 *             cannot be created
	 */
	public void initialized() {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory(getApplicationContext());
		Element beans = getBeansElement();
		if (beans == null) {
			logger.warn("No bean definitions found");
		} else {
			Document document;
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				builderFactory.setNamespaceAware(true);
				document = builderFactory.newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				throw new MissingDefaultImplementationError("Misconfigured document builder");
			}
			document.appendChild(document.importNode(beans, true));
			int count = new XmlBeanDefinitionReader(factory).registerBeanDefinitions(document,
					new DescriptiveResource("bean definitions of " + getClass().getName()));
			logger.debug("Bean definitions read: " + count);
		}
		try {
			factory.preInstantiateSingletons();
		} catch (RuntimeException e) {
			factory.destroySingletons();
			throw e;
		}
		DefaultListableBeanFactory former = _beanFactory;
		_beanFactory = factory;
		if (former != null) {
			former.destroySingletons();
		}
	}

	/**
	 * Returns the bean with the given id, looked up in this registry and then in the application
	 * context.
	 *
	 * @throws NoSuchBeanDefinitionException if there is no such bean
	 */
	public Object getBean(String id) throws NoSuchBeanDefinitionException {
		DefaultListableBeanFactory factory = _beanFactory;
		if (factory == null) {
			throw new NoSuchBeanDefinitionException(id, "The registry has not been initialized");
		}
		return factory.getBean(id);
	}

	/**
	 * Returns a new modifiable collection of the beans of this registry (not those of the
	 * application context) that are of the given type, in the order of their definitions.
	 */
	public Collection getBeans(Class type) {
		DefaultListableBeanFactory factory = _beanFactory;
		return factory == null ? new ArrayList() : new ArrayList(factory.getBeansOfType(type).values());
	}
}
