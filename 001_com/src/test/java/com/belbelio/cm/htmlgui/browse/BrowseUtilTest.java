package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;

import junit.framework.TestCase;

/**
 * The helpers of the browse pages: switching the view to the edited versions of an object, and
 * the names of the big icons.
 */
public class BrowseUtilTest extends TestCase {

	public void testEditModeSwitchesOnlyTheKindOfTheObject() throws Exception {
		ViewConfig config = new ViewConfig(false, false, null);
		BrowseUtil.switchToEditMode(config, new BrowseUtilTest$1(this));
		assertTrue(config.preferEditedTemplates());
		assertFalse(config.preferEditedContents());

		config = new ViewConfig(false, false, null);
		BrowseUtil.switchToEditMode(config, new BrowseUtilTest$2(this));
		assertFalse(config.preferEditedTemplates());
		assertTrue(config.preferEditedContents());
		assertTrue(config.preferEdited(false));
	}

	public void testBigIconNames() {
		assertEquals("folder.48px.png", BrowseUtil.getBigIconName("folder.png"));
		assertEquals("mirror.document.48px.png", BrowseUtil.getBigIconName("mirror.document.png"));
		assertNull(BrowseUtil.getBigIconName(null));
	}
}
