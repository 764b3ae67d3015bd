/*
 * Records the activated feature as a Feature object next to the feature ID and version that every
 * event holds. The constructor stores both as given without checking that they agree.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.license.Lock;

/**
 * A feature was activated.
 */
public class FeatureActivationEvent extends AutopassEvent {

	/**
	 * Compared by ID and version only; the explicit flag plays no part in Feature equality.
	 */
	private final Feature activatedFeature;

	public FeatureActivationEvent(EventType eventType, String autopassGroup, String productCode,
			String productVersion, String productDescription, int featureID, String featureVersion,
			FEATURE_TYPE featureType, Feature activatedFeature, Lock lock, String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				featureType, lock, eventID, eventTime);
		this.activatedFeature = activatedFeature;
	}

	public Feature getActivatedFeature() {
		return activatedFeature;
	}
}
