package com.belbelio.libs.oif.cm;

/**
 * A value that a wizard edits.
 */
public class CMWizardEditFieldSpec extends CMEditFieldSpec {

	private final String _wizard;

	/**
	 * Creates the spec with the name of the wizard.
	 */
	CMWizardEditFieldSpec(String wizard) {
		super("wizardEditField");
		_wizard = wizard;
	}

	/**
	 * Returns the name of the wizard.
	 */
	public String getWizard() {
		return _wizard;
	}
}
