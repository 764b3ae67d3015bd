/*
 * Extends a consumable released unit with the implicit feature and the license.
 */
package com.hp.autopassj.core.license;

import com.hp.autopassj.core.Feature;

import java.util.Map;

/**
 * Capacity released by a tracker.
 */
public class ReleasedUnit extends ConsumableReleasedUnit {

	private final Feature implicitFeature;
	private final License license;

	public ReleasedUnit(Map<Feature, Long> featureCapacityMap, long timeOfConsumption, Feature implicitFeature,
			License license, long releasedCapacity) {
		// The parent takes the released capacity before the time, the reverse of this
		// constructor's order, so the two are swapped here.
		super(featureCapacityMap, releasedCapacity, timeOfConsumption);
		this.implicitFeature = implicitFeature;
		this.license = license;
	}

	public Feature getImplicitFeature() {
		return implicitFeature;
	}

	public License getLicense() {
		return license;
	}
}
