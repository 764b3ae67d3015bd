/*
 * Records the requested and available capacity of a refused request, together with the consumption
 * per feature at that time. All three are stored as given.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.license.Lock;

import java.util.Map;

/**
 * More capacity was requested than was available.
 */
public class InsufficientCapacityEvent extends AutopassEvent {

	private final long requestedCapacity;
	private final long availableCapacity;
	/**
	 * Keyed by Feature, whose equality uses ID and version only, so an explicit and an implicit
	 * feature with the same ID and version share one entry. Held by reference, not copied.
	 */
	private final Map<Feature, Long> currentConsumption;

	public InsufficientCapacityEvent(EventType eventType, String autopassGroup, String productCode,
			String productVersion, String productDescription, int featureID, String featureVersion,
			FEATURE_TYPE featureType, long requestedCapacity, long availableCapacity,
			Map<Feature, Long> currentConsumption, Lock lock, String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				featureType, lock, eventID, eventTime);
		this.requestedCapacity = requestedCapacity;
		this.availableCapacity = availableCapacity;
		this.currentConsumption = currentConsumption;
	}

	public long getRequestedCapacity() {
		return requestedCapacity;
	}

	public long getAvailableCapacity() {
		return availableCapacity;
	}

	public Map<Feature, Long> getCurrentConsumption() {
		return currentConsumption;
	}
}
