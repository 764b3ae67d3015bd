/*
 * Carries the units of a consumption-style event on top of the common event fields. Every unit is
 * passed straight through the constructor and kept by reference, the list included. Nothing here
 * checks that the non-null units match the event type. The locked and released units are
 * subclasses of the consumed and consumable-released units, but each is kept in a field of its
 * own.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.license.ConsumableReleasedUnit;
import com.hp.autopassj.core.license.ConsumedUnit;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.license.LockedUnit;
import com.hp.autopassj.core.license.ReleasedUnit;
import com.hp.autopassj.core.license.VUDLicenseCycleUsageInfo;

import java.util.List;

/**
 * A consumption, release or VUD cycle event. Only the units that belong to its type are set; the
 * others are null.
 */
public class ConsumableEvent extends AutopassEvent {

	private final ConsumedUnit consumedUnit;
	private final ConsumableReleasedUnit consumableReleasedUnit;
	private final ReleasedUnit releasedUnit;
	private final List<VUDLicenseCycleUsageInfo> vudLicenseCycleUsageInfoList;
	private final LockedUnit lockedUnit;

	/**
	 * Argument order differs from field order: the lock comes after the units. The event type is
	 * taken from the caller rather than fixed.
	 */
	public ConsumableEvent(EventType eventType, String autopassGroup, String productCode, String productVersion,
			String productDescription, int featureID, String featureVersion, FEATURE_TYPE featureType,
			ConsumedUnit consumedUnit, ConsumableReleasedUnit consumableReleasedUnit, ReleasedUnit releasedUnit,
			List<VUDLicenseCycleUsageInfo> vudLicenseCycleUsageInfoList, LockedUnit lockedUnit, Lock lock,
			String eventID, long eventTime) {
		super(eventType, autopassGroup, productCode, productVersion, productDescription, featureID, featureVersion,
				featureType, lock, eventID, eventTime);
		this.consumedUnit = consumedUnit;
		this.consumableReleasedUnit = consumableReleasedUnit;
		this.releasedUnit = releasedUnit;
		this.vudLicenseCycleUsageInfoList = vudLicenseCycleUsageInfoList;
		this.lockedUnit = lockedUnit;
	}

	public ConsumedUnit getConsumedUnit() {
		return consumedUnit;
	}

	public ConsumableReleasedUnit getConsumableReleasedUnit() {
		return consumableReleasedUnit;
	}

	public ReleasedUnit getReleasedUnit() {
		return releasedUnit;
	}

	public List<VUDLicenseCycleUsageInfo> getVUDLicenseCycleUsageInfoList() {
		return vudLicenseCycleUsageInfoList;
	}

	public LockedUnit getLockedUnit() {
		return lockedUnit;
	}
}
