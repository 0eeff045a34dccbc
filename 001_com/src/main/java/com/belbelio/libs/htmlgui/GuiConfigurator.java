package com.belbelio.libs.htmlgui;

import com.belbelio.libs.xmlapi.XMLAPIClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.BeanReference;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionValidationException;

/**
 * Postprocessor that replaces the XMLAPI client referenced by the 
 * SystemInfo bean with a {@link GuiXmlApiClient}.
 * 
 * <p>The only configuration necessary is the system info id setting. Set the 
 * property <code>systemInfoId</code> to the bean id of the bean of the 
 * SystemInfo class. 
 * </p>
 * @see GuiXmlApiClient
 * 
 */
public class GuiConfigurator 
implements BeanFactoryPostProcessor, BeanPostProcessor {
    /**
     * _systemClientId is filled in postProcessBeanFactory. Spring runs factory post-processors
     * before any bean is created, so the id is known by the time the client bean is initialized.
     */
    private static Log _log = LogFactory.getLog(GuiConfigurator.class);
    private String _systemInfoId;
    private String _systemClientId;

    /**
     * Sets the bean id of the SystemInfo bean.
     */
    public void setSystemInfoId(String id) {
        _systemInfoId = id;
    }

    /* (non-Javadoc)
     * @see org.springframework.
     *         beans.factory.config.BeanFactoryPostProcessor#
     *         postProcessBeanFactory(
     *             org.springframework.beans.factory.
     *                       config.ConfigurableListableBeanFactory)
     */
    public void postProcessBeanFactory(
            ConfigurableListableBeanFactory factory)
            throws BeansException {
        // systemInfoId must name an existing bean definition, and that bean must define a "client"
        // property.
        BeanDefinition def = factory.getBeanDefinition(_systemInfoId);
        Object value = def.getPropertyValues().getPropertyValue("client").getValue();
        // Only a reference names a separate bean whose instance can be swapped. An inline bean or
        // a literal value is rejected.
        if (value instanceof BeanReference) {
            _systemClientId = ((BeanReference)value).getBeanName();
            _log.debug("System client: " + _systemClientId);
        } else {
            throw new BeanDefinitionValidationException(
                            "Property client of bean " + 
                            _systemInfoId	+ 
                            " has to be a bean reference");
        }
    }

    /* (non-Javadoc)
     * @see org.springframework.
     *         beans.factory.config.BeanPostProcessor#
     *         postProcessAfterInitialization(java.lang.Object, 
     *            java.lang.String)
     */
    public Object postProcessAfterInitialization(Object bean, String name) {
        // All replacement work happens before initialization.
        return bean;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.config.
     *         BeanPostProcessor#postProcessBeforeInitialization(
     *            java.lang.Object, java.lang.String)
     */
    public Object postProcessBeforeInitialization(
        Object bean, 
        String name
    ) throws BeansException {
        Object result = bean;
        // If no client id was determined, this is null and no bean ever matches.
        if (name.equals(_systemClientId)) {
            if (bean instanceof XMLAPIClient) {
                _log.debug("Replacing XMLAPI client " + name);
                // The wrapper is returned before initialization, so later init callbacks and every
                // bean injected with this client receive the wrapper instead of the original.
                result = new GuiXmlApiClient((XMLAPIClient)bean);
            } else {
                throw new BeanInitializationException(
                    "Bean " + name + 
                    " has to be a " + XMLAPIClient.class.getName());
            }
        }
        return result;
    }
    
}
