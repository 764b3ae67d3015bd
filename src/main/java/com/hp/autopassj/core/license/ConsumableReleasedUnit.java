package com.hp.autopassj.core.license;

import com.hp.autopassj.core.Feature;

import java.util.Map;

/**
 * Capacity released, with the time of the consumption it releases and the capacity of each
 * feature.
 */
public class ConsumableReleasedUnit {

	private final Map<Feature, Long> featureCapacityMap;
	private final long releasedCapacity;
	private final long timeOfConsumption;

	public ConsumableReleasedUnit(Map<Feature, Long> featureCapacityMap, long releasedCapacity,
			long timeOfConsumption) {
		this.featureCapacityMap = featureCapacityMap;
		this.releasedCapacity = releasedCapacity;
		this.timeOfConsumption = timeOfConsumption;
	}

	public Map<Feature, Long> getFeatureCapacityMap() {
		return featureCapacityMap;
	}

	public long getReleasedCapacity() {
		return releasedCapacity;
	}

	public long getTimeOfConsumption() {
		return timeOfConsumption;
	}
}
