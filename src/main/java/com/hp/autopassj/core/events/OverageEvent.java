/*
 * Records an overage: the overage, requested and allowed overage capacities and the key of the
 * license. Each is stored exactly as passed, with no arithmetic between them.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.license.Lock;

/**
 * Capacity was used beyond the license's capacity, as its overage allows.
 */
public class OverageEvent extends AutopassEvent {

	private final long overageCapacity;
	private final long requestedCapacity;
	private final long overageAllowedCapacity;
	/**
	 * A plain string key, not a License object, so it is not parsed or checked here.
	 */
	private final String licenseKey;

	/**
	 * Three long capacities in a row bind by position, so callers must keep their order; a swap
	 * still compiles.
	 */
	public OverageEvent(EventType eventType, String autopassGroup, String productCode, String productVersion,
			String productDescription, int featureID, String featureVersion, FEATURE_TYPE featureType,
			long overageCapacity, long requestedCapacity, long overageAllowedCapacity, Lock lock, String licenseKey,
			String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				featureType, lock, eventID, eventTime);
		this.overageCapacity = overageCapacity;
		this.requestedCapacity = requestedCapacity;
		this.overageAllowedCapacity = overageAllowedCapacity;
		this.licenseKey = licenseKey;
	}

	public long getOverageCapacity() {
		return overageCapacity;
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
