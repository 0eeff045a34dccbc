package com.belbelio.libs.licensekey;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verifies the licence of the web application when it is initialised. The path of the licence
 * file is the context attribute named after this class (set from the <code>licenseFile</code>
 * parameter of the session data filter). Without that attribute there is no licence file to
 * verify. A licence file is verified against the licence key, and since this installation holds
 * no licence key, no licence file passes: {@link #initLicense(ServletContext, String[])} refuses
 * it, and the initialisation fails.
 */
public class LicenseListener {

	private static Log _log = LogFactory.getLog(LicenseListener.class);

	/**
	 * Verifies the licence file named in the context for the given products.
	 *
	 * @param context the servlet context holding the path of the licence file
	 * @param products the products the licence must cover, e.g. <code>{"PM", "CM"}</code>
	 * @throws IllegalStateException if a licence file is named and cannot be verified
	 */
	protected void initLicense(ServletContext context, String[] products) {
		String path = (String) context.getAttribute(LicenseListener.class.getName());
		if (path == null) {
			_log.debug("No licence file named");
			return;
		}
		File file = new File(path);
		if (!file.isFile() || !file.canRead()) {
			throw new IllegalStateException("Cannot read the licence file " + file);
		}
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < products.length; i++) {
			names.append(i == 0 ? "" : ", ").append(products[i]);
		}
		throw new IllegalStateException("The licence file " + file + " cannot be verified for "
				+ names + ": no licence key is installed");
	}
}
