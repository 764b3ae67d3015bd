/*
 * Adds customer, user, module, activity, free-form string attributes and a user capacity to the
 * common fields. Unlike the other event classes, its constructor takes no type and always passes
 * CUSTOM.
 */
package com.hp.autopassj.core.events;

import com.hp.autopassj.core.license.Lock;

import java.util.Map;

/**
 * An event the product defines itself, of type CUSTOM, with its own attributes.
 */
public class CustomEvent extends AutopassEvent {

	private final String customerId;
	private final String userId;
	private final String customerEventType;
	private final String module;
	private final String activity;
	/**
	 * Kept as the caller's map, not copied, so later changes to that map show through
	 * getCustomAttributes.
	 */
	private final Map<String, String> customAttributes;
	/**
	 * Primitive, so it is never null; an absent capacity has no separate value.
	 */
	private final long userCapacity;

	public CustomEvent(String autopassGroup, String productCode, String productVersion, String productDescription,
			int featureID, String featureVersion, FEATURE_TYPE featureType, Lock lock, String customerId,
			String userId, String customerEventType, String module, String activity,
			Map<String, String> customAttributes, long userCapacity, String eventID, long eventTime) {
		super(EventType.CUSTOM, autopassGroup, productCode, productVersion, productDescription, featureID,
				featureVersion, featureType, lock, eventID, eventTime);
		this.customerId = customerId;
		this.userId = userId;
		this.customerEventType = customerEventType;
		this.module = module;
		this.activity = activity;
		this.customAttributes = customAttributes;
		this.userCapacity = userCapacity;
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getUserId() {
		return userId;
	}

	public String getCustomerEventType() {
		return customerEventType;
	}

	public String getModule() {
		return module;
	}

	public String getActivity() {
		return activity;
	}

	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	public long getUserCapacity() {
		return userCapacity;
	}
}
