/*
 * Checks how a people-picker node shows a user held in memory. The helper builds each node over a
 * user whose login also fills two more identity fields, so the tests vary only the login and the
 * real name. One test reads the identifier, the short and long labels and the two columns; the
 * other expects the node to refuse creating children.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import junit.framework.TestCase;

/**
 * The node of a user in the people pickers, over a user held in memory (MockCMUserHandle).
 */
public class PeopleNodeTest extends TestCase {

    /**
     * Label values are read for this single locale.
     */
    private static final List LOCALES = Collections.singletonList(Locale.ENGLISH);

    private static PeopleNode node(String login, String realName) {
        // The login is passed twice and again inside the mail address; the remaining arguments are
        // null, false or an empty set.
        return new PeopleNode(new MockCMUserHandle(new MockCMUser(null, login, realName, login,
                false, login + "@localhost", false, null, null, Collections.EMPTY_SET, null)));
    }

    public void testLabelsAndColumnsShowLoginAndRealName() {
        PeopleNode node = node("jdoe", "John Doe");
        assertEquals("jdoe", node.getNpsIdentifier());
        assertEquals("jdoe", node.getLabel(false, null).get(LOCALES));
        assertEquals("John Doe", node.getLabel(true, null).get(LOCALES));
        assertEquals("jdoe", node.getPropertyValue(PeopleNode.LOGIN_OR_NAME, LOCALES, null));
        assertEquals("John Doe", node.getPropertyValue(PeopleNode.REALNAME, LOCALES, null));
        // without a real name, the long label is the login
        assertEquals("guest", node("guest", "").getLabel(true, null).get(LOCALES));
    }

    public void testANodeOfPeopleHasNoChildren() {
        try {
            node("jdoe", "John Doe").createChildren();
            // Reaching this line means createChildren returned instead of throwing.
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
