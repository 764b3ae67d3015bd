/*
 * Holds one cycle of a VUD license: the license, available capacity, peak consumption, and the
 * start, last-consumption and end times. All are fixed at construction.
 */
package com.hp.autopassj.core.license;

/**
 * The usage of a VUD license over one cycle.
 */
public class VUDLicenseCycleUsageInfo {

	private final License vudLicense;
	/**
	 * Boxed like the three times, so each may be null; unboxing a null into a long throws
	 * NullPointerException.
	 */
	private final Long availableCapacity;
	/**
	 * A primitive int, so it is never null, unlike the Long fields.
	 */
	private final int peakConsumption;
	private final Long cycleStartTime;
	private final Long timeOfLastConsumption;
	private final Long cycleEndTime;

	public VUDLicenseCycleUsageInfo(License vudLicense, Long availableCapacity, int peakConsumption,
			Long cycleStartTime, Long timeOfLastConsumption, Long cycleEndTime) {
		this.vudLicense = vudLicense;
		this.availableCapacity = availableCapacity;
		this.peakConsumption = peakConsumption;
		this.cycleStartTime = cycleStartTime;
		this.timeOfLastConsumption = timeOfLastConsumption;
		this.cycleEndTime = cycleEndTime;
	}

	public License getVUDLicense() {
		return vudLicense;
	}

	public Long getAvailableCapacity() {
		return availableCapacity;
	}

	public int getPeakConsumption() {
		return peakConsumption;
	}

	public Long getCycleStartTime() {
		return cycleStartTime;
	}

	public Long getTimeOfLastConsumption() {
		return timeOfLastConsumption;
	}

	public Long getCycleEndTime() {
		return cycleEndTime;
	}
}
