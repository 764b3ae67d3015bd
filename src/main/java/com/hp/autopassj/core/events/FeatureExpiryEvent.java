/*
 * Records the expired feature as a Feature object alongside the base feature ID and version. The
 * constructor does not compare the two.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.license.Lock;

/**
 * A feature expired.
 */
public class FeatureExpiryEvent extends AutopassEvent {

	/**
	 * Feature equality ignores the explicit flag, so only ID and version count.
	 */
	private final Feature expiredFeature;

	public FeatureExpiryEvent(EventType eventType, String autopassGroup, String productCode, String productVersion,
			String productDescription, int featureID, String featureVersion, FEATURE_TYPE featureType,
			Feature expiredFeature, Lock lock, String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				featureType, lock, eventID, eventTime);
		this.expiredFeature = expiredFeature;
	}

	public Feature getExpiredFeature() {
		return expiredFeature;
	}
}
