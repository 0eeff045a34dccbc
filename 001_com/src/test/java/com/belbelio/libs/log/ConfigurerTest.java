/*
 * Checks that Configurer.setLevel, given a commons-logging Log and a Level looked up by name, sets
 * the level of the log4j logger that has the same name.
 */
package com.belbelio.libs.log;

import junit.framework.TestCase;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * Setting the level of a log by name.
 */
public class ConfigurerTest extends TestCase {

    public void testSetLevel() {
        Logger logger = Logger.getLogger("com.belbelio.libs.log.test");
        Configurer.setLevel(LogFactory.getLog("com.belbelio.libs.log.test"), Level.getLevel("debug"));
        assertEquals(org.apache.log4j.Level.DEBUG, logger.getLevel());

        // An unknown level name still yields a level, and the assertion expects it to be INFO.
        Configurer.setLevel(LogFactory.getLog("com.belbelio.libs.log.test"), Level.getLevel("nonsense"));
        assertEquals(org.apache.log4j.Level.INFO, logger.getLevel());

        // A null level clears the logger's own level, so log4j lets the logger inherit from its
        // ancestors.
        Configurer.setLevel(LogFactory.getLog("com.belbelio.libs.log.test"), null);
        assertNull(logger.getLevel());
    }
}
