/*
 * Adds the served license to the common event fields. Its constructor takes the license right
 * after the product description, before the feature ID, unlike the other event constructors.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.license.server.FloatingLicense;

/**
 * A floating, commuter or remote-commuter license was checked out, in, renewed or revoked.
 */
public class FloatingEvent extends AutopassEvent {

	/**
	 * A FloatingLicense parses its raw string as its text, so getRawLicense returns the
	 * FEATURE_ID:FEATURE_VERSION text.
	 */
	private final FloatingLicense floatingLicenseDetails;

	public FloatingEvent(EventType eventType, String autopassGroup, String productCode, String productVersion,
			String productDescription, FloatingLicense floatingLicenseDetails, int featureID, String featureVersion,
			FEATURE_TYPE featureType, Lock lock, String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				featureType, lock, eventID, eventTime);
		this.floatingLicenseDetails = floatingLicenseDetails;
	}

	public FloatingLicense getFloatingLicenseDetails() {
		return floatingLicenseDetails;
	}
}
