/*
 * Holds the feature, the license and both capacities of a capacity change. The values are stored
 * as given and nothing is derived from them.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.license.Lock;

/**
 * The capacity of a feature changed from its actual to its current capacity.
 */
public class FeatureCapacityChangedEvent extends AutopassEvent {

	private final Feature feature;
	/**
	 * The capacity before the change. The change itself is not stored: it is currentCapacity minus
	 * actualCapacity, e.g. 10 to 15 gives 5.
	 */
	private final long actualCapacity;
	private final long currentCapacity;
	/**
	 * Kept alongside the feature and not checked against it.
	 */
	private final License license;

	public FeatureCapacityChangedEvent(EventType eventType, String autopassGroup, String productCode,
			String productVersion, String productDescription, int featureID, String featureVersion,
			FEATURE_TYPE featureType, Feature feature, long actualCapacity, long currentCapacity, Lock lock,
			License license, String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				featureType, lock, eventID, eventTime);
		this.feature = feature;
		this.actualCapacity = actualCapacity;
		this.currentCapacity = currentCapacity;
		this.license = license;
	}

	public Feature getFeature() {
		return feature;
	}

	public long getActualCapacity() {
		return actualCapacity;
	}

	public long getCurrentCapacity() {
		return currentCapacity;
	}

	public License getLicense() {
		return license;
	}
}
