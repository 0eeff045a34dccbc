/*
 * Checks two BrowseUtil helpers: switchToEditMode sets the edited flag of a ViewConfig that
 * matches the object's type, and getBigIconName derives the 48px icon name from a small one.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectType;

import junit.framework.TestCase;

/**
 * The helpers of the browse pages: switching the view to the edited versions of an object, and
 * the names of the big icons.
 */
public class BrowseUtilTest extends TestCase {

	/**
	 * Both cases start from a fresh config with both flags off, so any flag found true was set by
	 * the call just before it.
	 */
	public void testEditModeSwitchesOnlyTheKindOfTheObject() throws Exception {
		ViewConfig config = new ViewConfig(false, false, null);
		BrowseUtil.switchToEditMode(config, new TemplateMicroObject(this));
		assertTrue(config.preferEditedTemplates());
		assertFalse(config.preferEditedContents());

		config = new ViewConfig(false, false, null);
		BrowseUtil.switchToEditMode(config, new DocumentMicroObject(this));
		assertFalse(config.preferEditedTemplates());
		assertTrue(config.preferEditedContents());
		assertTrue(config.preferEdited(false));
	}

	/**
	 * The marker goes before the last extension only, so mirror.document keeps its inner dot; null
	 * stays null.
	 */
	public void testBigIconNames() {
		assertEquals("folder.48px.png", BrowseUtil.getBigIconName("folder.png"));
		assertEquals("mirror.document.48px.png", BrowseUtil.getBigIconName("mirror.document.png"));
		assertNull(BrowseUtil.getBigIconName(null));
	}

	private static class TemplateMicroObject extends CMMicroObject {
		private final BrowseUtilTest test;

		TemplateMicroObject(BrowseUtilTest test) {
			super();
			this.test = test;
		}

		public CMObjectType getType() {
			return CMObjectType.TEMPLATE;
		}
	}

	/**
	 * This class differs from TemplateMicroObject only in getType, so the two edit-mode cases
	 * isolate the type.
	 */
	private static class DocumentMicroObject extends CMMicroObject {
		private final BrowseUtilTest test;

		DocumentMicroObject(BrowseUtilTest test) {
			super();
			this.test = test;
		}

		public CMObjectType getType() {
			return CMObjectType.DOCUMENT;
		}
	}
}
