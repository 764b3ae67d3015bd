package com.hp.autopassj.core.events;

import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.license.Lock;

import java.util.List;

/**
 * A license was added, deleted, is about to expire or expired. It has no feature type.
 */
public class LicenseEvent extends AutopassEvent {

	private final List<License> associatedLicenses;

	public LicenseEvent(EventType eventType, String autopassGroup, String productCode, String productVersion,
			String productDescription, int featureID, String featureVersion, List<License> associatedLicenses,
			Lock lock, String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				null, lock, eventID, eventTime);
		this.associatedLicenses = associatedLicenses;
	}

	public List<License> getAssociatedLicenses() {
		return associatedLicenses;
	}
}
