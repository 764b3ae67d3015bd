/*
 * Tests RetrieveLicenseUsageEvent, given a manager, a set of event types and a set of license
 * keys, on the events linked to those keys. It checks that events of another license are left out
 * even when they share a feature. It also checks that 25 keys encrypted with a fresh RSA pair all
 * reach their events, and that asking only for two types gives null.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import static com.hp.autopassj.core.usage.UsageRows.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.usage.UsageRows;
import com.hp.autopassj.services.crypto.HPCryptoTest;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RetrieveLicenseUsageEventTest {

	private static Set<EventType> types(EventType... types) {
		return new HashSet<EventType>(Arrays.asList(types));
	}

	@Test
	void keySetReturnsExactlyTheEventsOfItsLicenses() throws Exception {
		UsageRows rows = new UsageRows();
		String[] keys = { "12:1.0", "13:1.0" };
		for (int i = 0; i < keys.length; i++) {
			// The first two characters of the key give the feature ID, 12 or 13.
			String feature = keys[i].substring(0, 2);
			rows.event("added" + i, EventType.LICENSE_ADDED, Integer.parseInt(feature), "1.0", "EXPLICIT_FEATURE", 1000);
			rows.license("added" + i, "sig" + i, keys[i]);
			rows.event("usage" + i, EventType.USAGE_EVENT, Integer.parseInt(feature), "1.0", "EXPLICIT_FEATURE", 2000);
			rows.insert("USAGE_EVENTS", "usage" + i, 1L, 2L, 3L, 4L);
			rows.license("usage" + i, "sig" + i, keys[i]);
			rows.event("cycle" + i, EventType.VUD_CYCLE_END, Integer.parseInt(feature), "1.0", "EXPLICIT_FEATURE", 3000);
			rows.insert("VUD_LICENSE_CYCLE_USAGE_INFO", "cycle" + i, "vud" + i, 100L, 7, 950L, 500L, 990L);
			rows.insert("VUD_LICENSE_MAPPER", "vud" + i, keys[i]);
			rows.event("floating" + i, EventType.FLOATING_CHECKOUT, Integer.parseInt(feature), "1.0",
					"EXPLICIT_FEATURE", 4000);
			rows.license("floating" + i, "sig" + i, keys[i]);
		}
		// Of the first license's feature, but used under the second license.
		rows.event("usageOther", EventType.USAGE_EVENT, 12, "1.0", "EXPLICIT_FEATURE", 5000);
		rows.insert("USAGE_EVENTS", "usageOther", 1L, 2L, 3L, 4L);
		// Linked through sig1 to the second key, so it must not appear even though its feature is
		// 12.
		rows.license("usageOther", "sig1", keys[1]);

		// CUSTOM is asked for too, but no custom events exist, so only the four events linked to
		// 12:1.0 are expected.
		List<AutopassEvent> events = new RetrieveLicenseUsageEvent(rows.ldbm,
				types(EventType.LICENSE_ADDED, EventType.USAGE_EVENT, EventType.VUD_CYCLE_END,
						EventType.FLOATING_CHECKOUT, EventType.CUSTOM),
				Collections.singleton(keys[0]), UsageRows.SCHEMA, null, null, 0, null, null).retrieve();
		assertEquals(new HashSet<>(Arrays.asList("added0", "usage0", "cycle0", "floating0")), ids(events));
	}

	@Test
	void keysInSeveralChunksReachEveryFeature() throws Exception {
		UsageRows rows = new UsageRows();
		KeyPair issuer = HPCryptoTest.rsaKeyPair();
		Set<String> keys = new HashSet<String>();
		Set<String> expected = new HashSet<String>();
		for (int feature = 1; feature <= 25; feature++) {
			// Each key is the text feature:1.0 encrypted with the pair's private key; the public
			// key's encoding is passed below as a stream.
			String key = HPCryptoTest.encrypt(feature + ":1.0", "RSA/ECB/PKCS1Padding", issuer.getPrivate());
			keys.add(key);
			expected.add("added" + feature);
			rows.event("added" + feature, EventType.LICENSE_ADDED, feature, "1.0", "EXPLICIT_FEATURE", 1000);
			rows.license("added" + feature, "sig" + feature, key);
		}
		List<AutopassEvent> events = new RetrieveLicenseUsageEvent(rows.ldbm, types(EventType.LICENSE_ADDED), keys,
				UsageRows.SCHEMA, null, null, 2, null,
				new ByteArrayInputStream(issuer.getPublic().getEncoded())).retrieve();
		assertEquals(expected, ids(events));
	}

	@Test
	void requestOfOnlyOtherTypesGivesNull() throws Exception {
		UsageRows rows = new UsageRows();
		// Asking only for CUSTOM and TRACKER_RELEASE gives null rather than an empty list.
		assertNull(new RetrieveLicenseUsageEvent(rows.ldbm, types(EventType.CUSTOM, EventType.TRACKER_RELEASE),
				Collections.singleton("12:1.0"), UsageRows.SCHEMA, null, null, 0, null, null).retrieve());
	}
}
