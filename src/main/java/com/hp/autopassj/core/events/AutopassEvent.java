/*
 * Common base of the event classes: each subclass passes its type and the product, feature, lock,
 * ID and time to the constructor, and those values stay fixed for the object's life. Only the list
 * of generating-system addresses can change. The constructor leaves it unset and it is supplied
 * afterwards through its setter, so its getter returns null until then.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.license.Lock;

import java.net.InetAddress;
import java.util.List;

/**
 * What every usage event holds: its type, the product and feature it concerns, its lock, its ID
 * and time, and the addresses of the systems that generated it.
 */
public abstract class AutopassEvent {

	/**
	 * The two kinds a feature can be; stored with the event as given, not derived.
	 */
	public enum FEATURE_TYPE {
		IMPLICIT_FEATURE, EXPLICIT_FEATURE
	}

	private final EventType eventType;
	private final String autopassGroup;
	private final String productCode;
	private final String productVersion;
	private final String productDescription;
	private final int featureID;
	private final String featureVersion;
	/**
	 * Null for license events, whose constructor passes no feature type.
	 */
	private final FEATURE_TYPE featureType;
	private final Lock lock;
	private final String eventID;
	private final long eventTime;
	/**
	 * Not final and not a constructor argument; the setter stores and the getter returns the same
	 * list reference, with no copy.
	 */
	private List<InetAddress> eventGeneratedSystemInetAdresses;

	protected AutopassEvent(EventType eventType, String autopassGroup, String productCode, String productVersion,
			String productDescription, int featureID, String featureVersion, FEATURE_TYPE featureType, Lock lock,
			String eventID, long eventTime) {
		this.eventType = eventType;
		this.autopassGroup = autopassGroup;
		this.productCode = productCode;
		this.productVersion = productVersion;
		this.productDescription = productDescription;
		this.featureID = featureID;
		this.featureVersion = featureVersion;
		this.featureType = featureType;
		this.lock = lock;
		this.eventID = eventID;
		this.eventTime = eventTime;
	}

	public EventType getEventType() {
		return eventType;
	}

	public String getAutopassGroup() {
		return autopassGroup;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public int getFeatureID() {
		return featureID;
	}

	public String getFeatureVersion() {
		return featureVersion;
	}

	public FEATURE_TYPE getFeatureType() {
		return featureType;
	}

	public Lock getLock() {
		return lock;
	}

	public String getEventID() {
		return eventID;
	}

	public long getEventTime() {
		return eventTime;
	}

	public List<InetAddress> getEventGeneratedSystemInetAdresses() {
		return eventGeneratedSystemInetAdresses;
	}

	public void setEventGeneratedSystemInetAdresses(List<InetAddress> eventGeneratedSystemInetAdresses) {
		this.eventGeneratedSystemInetAdresses = eventGeneratedSystemInetAdresses;
	}
}
