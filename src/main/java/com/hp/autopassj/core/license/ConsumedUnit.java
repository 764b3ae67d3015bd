/*
 * Holds a consumed capacity, the time it was consumed and a per-feature capacity map, all fixed at
 * construction. LockedUnit extends it with a feature, license and lock.
 */
package com.hp.autopassj.core.license;

import com.hp.autopassj.core.Feature;

import java.util.Map;

/**
 * Capacity consumed at a time, with the capacity of each feature at that time.
 */
public class ConsumedUnit {

	/**
	 * Keyed by Feature, whose equality ignores the explicit flag.
	 */
	private final Map<Feature, Long> featureCapacityMap;
	private final long consumedCapacity;
	private final long timeOfConsumption;

	public ConsumedUnit(Map<Feature, Long> featureCapacityMap, long consumedCapacity, long timeOfConsumption) {
		this.featureCapacityMap = featureCapacityMap;
		this.consumedCapacity = consumedCapacity;
		this.timeOfConsumption = timeOfConsumption;
	}

	public Map<Feature, Long> getFeatureCapacityMap() {
		return featureCapacityMap;
	}

	public long getConsumedCapacity() {
		return consumedCapacity;
	}

	public long getTimeOfConsumption() {
		return timeOfConsumption;
	}
}
