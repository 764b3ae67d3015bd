package com.hp.autopassj.core.license.server;

import com.hp.autopassj.core.license.License;
import com.hp.autopassj.exception.license.InvalidLicenseException;

/**
 * A license served by a license server. Floating licenses are stored in plain text, so the raw
 * string is the text itself.
 */
public class FloatingLicense extends License {

	public FloatingLicense(String rawLicense) throws InvalidLicenseException {
		super(rawLicense, rawLicense);
	}
}
