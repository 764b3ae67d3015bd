package com.hp.autopassj.core;

/**
 * A feature, known by its ID and version. Two features with the same ID and version are equal,
 * whether or not they are explicit.
 */
public class Feature {

	private final int featureID;
	private final String featureVersion;
	private final boolean explicit;

	public Feature(int featureID, String featureVersion) {
		this(featureID, featureVersion, false);
	}

	public Feature(int featureID, String featureVersion, boolean explicit) {
		this.featureID = featureID;
		this.featureVersion = featureVersion;
		this.explicit = explicit;
	}

	public int getFeatureID() {
		return featureID;
	}

	public String getFeatureVersion() {
		return featureVersion;
	}

	public boolean isExplicit() {
		return explicit;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Feature)) {
			return false;
		}
		Feature feature = (Feature) other;
		return featureID == feature.featureID
				&& (featureVersion == null ? feature.featureVersion == null : featureVersion.equals(feature.featureVersion));
	}

	@Override
	public int hashCode() {
		return 31 * featureID + (featureVersion == null ? 0 : featureVersion.hashCode());
	}
}
