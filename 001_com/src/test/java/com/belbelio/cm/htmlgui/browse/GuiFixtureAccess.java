package com.belbelio.cm.htmlgui.browse;

/**
 * Lets the tests of other packages start the application of {@link GuiFixture}.
 */
public final class GuiFixtureAccess {

	private GuiFixtureAccess() {
	}

	/**
	 * Starts the stand-in and the application, unless they run already.
	 */
	public static void startApplication() throws Exception {
		GuiFixture.get();
	}
}
