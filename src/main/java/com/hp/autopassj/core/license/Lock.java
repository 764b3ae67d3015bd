package com.hp.autopassj.core.license;

import java.util.HashMap;
import java.util.Map;

/**
 * The lock values of an event, by key.
 */
public class Lock {

	private final Map<Integer, String> values = new HashMap<Integer, String>();

	public void putValue(int key, String value) {
		values.put(key, value);
	}

	public Map<Integer, String> getValues() {
		return values;
	}
}
