/*
 * Extends a consumed unit with the implicit feature, license and lock it was consumed under. The
 * capacity, time and map pass unchanged to the parent constructor.
 */
package com.hp.autopassj.core.license;

import com.hp.autopassj.core.Feature;

import java.util.Map;

/**
 * Capacity consumed by a tracker, held under a lock.
 */
public class LockedUnit extends ConsumedUnit {

	private final Feature implicitFeature;
	private final License license;
	/**
	 * The given Lock itself, whose value map stays mutable through its getter.
	 */
	private final Lock lock;

	public LockedUnit(Map<Feature, Long> featureCapacityMap, long consumedCapacity, long timeOfConsumption,
			Feature implicitFeature, License license, Lock lock) {
		super(featureCapacityMap, consumedCapacity, timeOfConsumption);
		this.implicitFeature = implicitFeature;
		this.license = license;
		this.lock = lock;
	}

	public Feature getImplicitFeature() {
		return implicitFeature;
	}

	public License getLicense() {
		return license;
	}

	public Lock getLock() {
		return lock;
	}
}
