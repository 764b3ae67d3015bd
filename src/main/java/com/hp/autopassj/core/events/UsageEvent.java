/*
 * Records one use of license capacity: the used, available, requested and allowed overage capacity
 * plus the license key. Each is stored as passed, with no arithmetic between them.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.license.Lock;

/**
 * Capacity of a license was used.
 */
public class UsageEvent extends AutopassEvent {

	private final long usedCapacity;
	private final long availableCapacity;
	private final long requestedCapacity;
	private final long overageAllowedCapacity;
	/**
	 * A plain string, not parsed; the usage example prints it next to the used capacity.
	 */
	private final String licenseKey;

	/**
	 * Four long capacities in a row (used, available, requested, overage allowed) bind by
	 * position, so swapping two compiles without error.
	 */
	public UsageEvent(EventType eventType, String autopassGroup, String productCode, String productVersion,
			String productDescription, int featureID, String featureVersion, FEATURE_TYPE featureType,
			long usedCapacity, long availableCapacity, long requestedCapacity, long overageAllowedCapacity, Lock lock,
			String licenseKey, String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				featureType, lock, eventID, eventTime);
		this.usedCapacity = usedCapacity;
		this.availableCapacity = availableCapacity;
		this.requestedCapacity = requestedCapacity;
		this.overageAllowedCapacity = overageAllowedCapacity;
		this.licenseKey = licenseKey;
	}

	public long getUsedCapacity() {
		return usedCapacity;
	}

	public long getAvailableCapacity() {
		return availableCapacity;
	}

	public long getRequestedCapacity() {
		return requestedCapacity;
	}

	public long getOverageAllowedCapacity() {
		return overageAllowedCapacity;
	}

	public String getLicenseKey() {
		return licenseKey;
	}
}
