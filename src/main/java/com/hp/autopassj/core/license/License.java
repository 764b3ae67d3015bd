package com.hp.autopassj.core.license;

import com.hp.autopassj.exception.license.InvalidLicenseException;

/**
 * A license: the raw string exactly as stored, and the feature that its text, in the form
 * FEATURE_ID:FEATURE_VERSION, names.
 */
public class License {

	private final String rawLicense;
	private final int featureID;
	private final String featureVersion;

	/**
	 * @param rawLicense the license as stored
	 * @param text its readable form, e.g. 12:1.0
	 * @throws InvalidLicenseException when the text is null, has no version or no numeric ID
	 */
	public License(String rawLicense, String text) throws InvalidLicenseException {
		int colon = (text == null) ? -1 : text.indexOf(':');
		if (colon < 1 || colon == text.length() - 1) {
			throw new InvalidLicenseException("License text is not FEATURE_ID:FEATURE_VERSION: " + text);
		}
		try {
			this.featureID = Integer.parseInt(text.substring(0, colon));
		} catch (NumberFormatException e) {
			throw new InvalidLicenseException("License feature ID is not a number: " + text, e);
		}
		this.rawLicense = rawLicense;
		this.featureVersion = text.substring(colon + 1);
	}

	public String getRawLicense() {
		return rawLicense;
	}

	public int getFeatureID() {
		return featureID;
	}

	public String getFeatureVersion() {
		return featureVersion;
	}
}
