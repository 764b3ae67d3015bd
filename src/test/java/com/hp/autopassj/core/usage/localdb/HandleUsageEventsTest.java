/*
 * Tests HandleUsageEvents.getUsageEvents against an in-memory database built by UsageRows. Each
 * test writes the base rows with UsageRows.event(), adds the type-specific rows in the schema's
 * column order, then fetches by type. UsageRows.stored() checks the common fields, and the test
 * then checks the type-specific object built from the extra rows. Further tests cover the
 * feature-set and time-window filters, the logging of a license that cannot be read, and the null
 * result of a failed query. JUnit creates a new instance for each test, so each one gets a fresh
 * database.
 */
package com.hp.autopassj.core.usage.localdb;

import static com.hp.autopassj.core.events.AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
import static com.hp.autopassj.core.events.AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
import static com.hp.autopassj.core.usage.UsageRows.ids;
import static com.hp.autopassj.core.usage.UsageRows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.ConsumableEvent;
import com.hp.autopassj.core.events.CustomEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.FeatureActivationEvent;
import com.hp.autopassj.core.events.FeatureCapacityChangedEvent;
import com.hp.autopassj.core.events.FeatureExpiryEvent;
import com.hp.autopassj.core.events.FloatingEvent;
import com.hp.autopassj.core.events.InsufficientCapacityEvent;
import com.hp.autopassj.core.events.LicenseEvent;
import com.hp.autopassj.core.events.OverageEvent;
import com.hp.autopassj.core.events.UsageEvent;
import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.license.VUDLicenseCycleUsageInfo;
import com.hp.autopassj.core.usage.UsageRows;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveLicenseEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class HandleUsageEventsTest {

	private final UsageRows rows;
	private final HandleUsageEvents handle;

	HandleUsageEventsTest() throws Exception {
		rows = new UsageRows();
		// Passes the fixture's manager and schema; the remaining three arguments stay at 0 and
		// null in all these tests.
		handle = new HandleUsageEvents(rows.ldbm, UsageRows.SCHEMA, 0, null, null);
	}

	/**
	 * No feature set and no time window, so every stored event of the type comes back.
	 */
	private List<AutopassEvent> all(EventType type) {
		return handle.getUsageEvents(null, null, null, type);
	}

	private static Set<String> raw(List<? extends License> licenses) {
		Set<String> raw = new HashSet<String>();
		for (License license : licenses) {
			raw.add(license.getRawLicense());
		}
		return raw;
	}

	/**
	 * Reads the arguments as triples of Integer feature ID, String version and Long capacity, so
	 * their count must be a multiple of three and an int literal without L fails the Long cast.
	 * Example: capacities(12, "1.0", 40L, 13, "1.0", 60L) gives {Feature(12, "1.0")=40,
	 * Feature(13, "1.0")=60}.
	 */
	private static Map<Feature, Long> capacities(Object... featureIdVersionCapacity) {
		Map<Feature, Long> map = new HashMap<Feature, Long>();
		for (int i = 0; i < featureIdVersionCapacity.length; i += 3) {
			map.put(new Feature((Integer) featureIdVersionCapacity[i], (String) featureIdVersionCapacity[i + 1]),
					(Long) featureIdVersionCapacity[i + 2]);
		}
		return map;
	}

	@Test
	void licenseEventsComeBackWithTheirLicenses() throws Exception {
		rows.event("L1", EventType.LICENSE_ADDED, 12, "1.0", "EXPLICIT_FEATURE", 1000);
		// L1 gets two licenses under separate signatures and L2 gets none, so both a list with
		// several entries and an empty one are checked.
		rows.license("L1", "sig1", "12:1.0");
		rows.license("L1", "sig2", "13:2.0");
		rows.event("L2", EventType.LICENSE_JUST_EXPIRED, 14, "1.0", "EXPLICIT_FEATURE", 2000);

		// The feature type is expected as null for license events even though the row holds
		// EXPLICIT_FEATURE.
		LicenseEvent added = stored(all(EventType.LICENSE_ADDED), LicenseEvent.class, "L1", EventType.LICENSE_ADDED,
				12, "1.0", null, 1000);
		assertEquals(new HashSet<>(Arrays.asList("12:1.0", "13:2.0")), raw(added.getAssociatedLicenses()));
		LicenseEvent expired = stored(all(EventType.LICENSE_JUST_EXPIRED), LicenseEvent.class, "L2",
				EventType.LICENSE_JUST_EXPIRED, 14, "1.0", null, 2000);
		// An event with no LICENSE_EVENTS rows yields an empty list, not null.
		assertTrue(expired.getAssociatedLicenses().isEmpty());
	}

	@Test
	void featureExpiryActivationAndCapacityChange() throws Exception {
		rows.event("FE", EventType.IMPLICIT_FEATURE_EXPIRY, 12, "1.0", "IMPLICIT_FEATURE", 1000);
		rows.insert("FEATURE_EXPIRY_EVENTS", "FE", 12, "1.0");
		rows.event("FA", EventType.EXPLICIT_FEATURE_ACTIVATION, 12, "1.0", "EXPLICIT_FEATURE", 2000);
		// The activated feature 20/2.0 differs from the event's own 12/1.0, which shows it is read
		// from FEATURE_ACTIVATION_EVENTS.
		rows.insert("FEATURE_ACTIVATION_EVENTS", "FA", 20, "2.0");
		rows.event("FC", EventType.FEATURE_CAPACITY_CHANGED, 12, "1.0", "EXPLICIT_FEATURE", 3000);
		// Row layout: ID, feature ID, version, then 100 and 50, read back below as actual and
		// current capacity.
		rows.insert("FEATURE_CAPACITY_CHANGED_EVENTS", "FC", 21, "2.1", 100L, 50L);

		FeatureExpiryEvent expiry = stored(all(EventType.IMPLICIT_FEATURE_EXPIRY), FeatureExpiryEvent.class, "FE",
				EventType.IMPLICIT_FEATURE_EXPIRY, 12, "1.0", IMPLICIT_FEATURE, 1000);
		assertEquals(new Feature(12, "1.0"), expiry.getExpiredFeature());
		assertEquals(false, expiry.getExpiredFeature().isExplicit());
		FeatureActivationEvent activation = stored(all(EventType.EXPLICIT_FEATURE_ACTIVATION),
				FeatureActivationEvent.class, "FA", EventType.EXPLICIT_FEATURE_ACTIVATION, 12, "1.0", EXPLICIT_FEATURE,
				2000);
		assertEquals(new Feature(20, "2.0"), activation.getActivatedFeature());
		FeatureCapacityChangedEvent change = stored(all(EventType.FEATURE_CAPACITY_CHANGED),
				FeatureCapacityChangedEvent.class, "FC", EventType.FEATURE_CAPACITY_CHANGED, 12, "1.0",
				EXPLICIT_FEATURE, 3000);
		assertEquals(new Feature(21, "2.1"), change.getFeature());
		assertEquals(100, change.getActualCapacity());
		assertEquals(50, change.getCurrentCapacity());
	}

	@Test
	void consumptionAndReleaseCarryTheirUnits() throws Exception {
		rows.event("VC", EventType.VUD_CONSUMPTION, 12, "1.0", "EXPLICIT_FEATURE", 1000);
		// CONSUMED_UNITS holds the ID, the consumed capacity 5 and the consumption time 900. The
		// two FEATURE_CAPACITY_MAP rows become the consumed unit's capacity map.
		rows.insert("CONSUMED_UNITS", "VC", 5L, 900L);
		rows.insert("FEATURE_CAPACITY_MAP", "VC", 12, "1.0", 40L);
		rows.insert("FEATURE_CAPACITY_MAP", "VC", 13, "1.0", 60L);
		// This tracker consumption has CONSUMED_UNITS but no capacity map. Its units are expected
		// under getLockedUnit(), and getConsumedUnit() stays null.
		rows.event("TC", EventType.TRACKER_CONSUMPTION, 12, "1.0", "EXPLICIT_FEATURE", 1100);
		rows.insert("CONSUMED_UNITS", "TC", 6L, 950L);
		rows.event("CR", EventType.CONSUMABLE_RELEASE, 12, "1.0", "EXPLICIT_FEATURE", 1200);
		rows.insert("RELEASED_UNITS", "CR", 3L, 800L);
		rows.insert("FEATURE_CAPACITY_MAP", "CR", 12, "1.0", 37L);
		// Feature 15/2.0 appears only in this event's own row, so the released unit's implicit
		// feature must come from AUTOPASS_EVENTS.
		rows.event("TR", EventType.TRACKER_RELEASE, 15, "2.0", "IMPLICIT_FEATURE", 1300);
		rows.insert("RELEASED_UNITS", "TR", 4L, 850L);

		ConsumableEvent vud = stored(all(EventType.VUD_CONSUMPTION), ConsumableEvent.class, "VC",
				EventType.VUD_CONSUMPTION, 12, "1.0", EXPLICIT_FEATURE, 1000);
		assertEquals(capacities(12, "1.0", 40L, 13, "1.0", 60L), vud.getConsumedUnit().getFeatureCapacityMap());
		assertEquals(5, vud.getConsumedUnit().getConsumedCapacity());
		assertEquals(900, vud.getConsumedUnit().getTimeOfConsumption());

		ConsumableEvent tracker = stored(all(EventType.TRACKER_CONSUMPTION), ConsumableEvent.class, "TC",
				EventType.TRACKER_CONSUMPTION, 12, "1.0", EXPLICIT_FEATURE, 1100);
		assertNull(tracker.getConsumedUnit());
		assertEquals(6, tracker.getLockedUnit().getConsumedCapacity());
		assertEquals(950, tracker.getLockedUnit().getTimeOfConsumption());
		// The locked unit must carry the same lock as the event, the one built from EVENT_LOCKS.
		assertEquals(tracker.getLock(), tracker.getLockedUnit().getLock());

		ConsumableEvent release = stored(all(EventType.CONSUMABLE_RELEASE), ConsumableEvent.class, "CR",
				EventType.CONSUMABLE_RELEASE, 12, "1.0", EXPLICIT_FEATURE, 1200);
		assertEquals(capacities(12, "1.0", 37L), release.getConsumableReleasedUnit().getFeatureCapacityMap());
		assertEquals(3, release.getConsumableReleasedUnit().getReleasedCapacity());
		assertEquals(800, release.getConsumableReleasedUnit().getTimeOfConsumption());

		ConsumableEvent trackerRelease = stored(all(EventType.TRACKER_RELEASE), ConsumableEvent.class, "TR",
				EventType.TRACKER_RELEASE, 15, "2.0", IMPLICIT_FEATURE, 1300);
		assertEquals(4, trackerRelease.getReleasedUnit().getReleasedCapacity());
		assertEquals(850, trackerRelease.getReleasedUnit().getTimeOfConsumption());
		assertEquals(new Feature(15, "2.0"), trackerRelease.getReleasedUnit().getImplicitFeature());
	}

	@Test
	void vudCycleEventsCarryTheirCycleUsageAndLicenses() throws Exception {
		rows.event("VE", EventType.VUD_CYCLE_END, 12, "1.0", "EXPLICIT_FEATURE", 1000);
		// Columns: ID, VUD signature, available capacity 100, peak 7, last consumption 950, cycle
		// start 500, cycle end 990. VUD_LICENSE_MAPPER resolves the signature to the raw license
		// checked below.
		rows.insert("VUD_LICENSE_CYCLE_USAGE_INFO", "VE", "vudSig", 100L, 7, 950L, 500L, 990L);
		rows.insert("VUD_LICENSE_MAPPER", "vudSig", "12:1.0");
		rows.event("VP", EventType.VUD_PEAK_CONSUMPTION, 12, "1.0", "EXPLICIT_FEATURE", 2000);
		// VP reuses vudSig, which is mapped only once, so one mapper row serves both events.
		rows.insert("VUD_LICENSE_CYCLE_USAGE_INFO", "VP", "vudSig", 80L, 9, 1950L, 1500L, 1990L);

		ConsumableEvent end = stored(all(EventType.VUD_CYCLE_END), ConsumableEvent.class, "VE",
				EventType.VUD_CYCLE_END, 12, "1.0", EXPLICIT_FEATURE, 1000);
		assertEquals(1, end.getVUDLicenseCycleUsageInfoList().size());
		VUDLicenseCycleUsageInfo info = end.getVUDLicenseCycleUsageInfoList().get(0);
		assertEquals("12:1.0", info.getVUDLicense().getRawLicense());
		assertEquals(Long.valueOf(100), info.getAvailableCapacity());
		assertEquals(7, info.getPeakConsumption());
		assertEquals(Long.valueOf(950), info.getTimeOfLastConsumption());
		assertEquals(Long.valueOf(500), info.getCycleStartTime());
		assertEquals(Long.valueOf(990), info.getCycleEndTime());

		ConsumableEvent peak = stored(all(EventType.VUD_PEAK_CONSUMPTION), ConsumableEvent.class, "VP",
				EventType.VUD_PEAK_CONSUMPTION, 12, "1.0", EXPLICIT_FEATURE, 2000);
		assertEquals(9, peak.getVUDLicenseCycleUsageInfoList().get(0).getPeakConsumption());
	}

	@Test
	void floatingCommuterAndRemoteCommuterEventsCarryTheirLicense() throws Exception {
		// All three types are expected to come back as FloatingEvent. The index makes each event
		// distinct: i = 2 gives F2 at time 1002 with license 30:1.2.
		EventType[] types = { EventType.FLOATING_CHECKOUT, EventType.COMMUTER_RENEW, EventType.REMOTE_COMMUTER_CHECKIN };
		for (int i = 0; i < types.length; i++) {
			rows.event("F" + i, types[i], 30, "1.0", "EXPLICIT_FEATURE", 1000 + i);
			rows.license("F" + i, "floating" + i, "30:1." + i);
		}
		for (int i = 0; i < types.length; i++) {
			FloatingEvent floating = stored(all(types[i]), FloatingEvent.class, "F" + i, types[i], 30, "1.0",
					EXPLICIT_FEATURE, 1000 + i);
			assertEquals("30:1." + i, floating.getFloatingLicenseDetails().getRawLicense());
		}
	}

	@Test
	void customEventsCarryTheirAttributes() throws Exception {
		rows.event("CU", EventType.CUSTOM, 12, "1.0", "IMPLICIT_FEATURE", 1000);
		// Columns after the ID: customer, user, customer event type, module, activity, user
		// capacity 9.
		rows.insert("CUSTOM_EVENTS", "CU", "customer", "user", "login", "module", "activity", 9L);
		rows.insert("CUSTOM_ATTRIBUTE", "CU", "k1", "v1");
		rows.insert("CUSTOM_ATTRIBUTE", "CU", "k2", "v2");
		// Counted before retrieval; an equal count afterwards shows the retrieval closed whatever
		// it opened.
		int open = rows.sessions();

		CustomEvent custom = stored(all(EventType.CUSTOM), CustomEvent.class, "CU", EventType.CUSTOM, 12, "1.0",
				IMPLICIT_FEATURE, 1000);
		assertEquals(Arrays.asList("customer", "user", "login", "module", "activity"), Arrays.asList(
				custom.getCustomerId(), custom.getUserId(), custom.getCustomerEventType(), custom.getModule(),
				custom.getActivity()));
		assertEquals(9, custom.getUserCapacity());
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("k1", "v1");
		attributes.put("k2", "v2");
		assertEquals(attributes, custom.getCustomAttributes());
		assertEquals(open, rows.sessions());
	}

	@Test
	void insufficientCapacityUsageAndOverage() throws Exception {
		rows.event("IC", EventType.INSUFFICIENT_CAPACITY, 12, "1.0", "EXPLICIT_FEATURE", 1000);
		rows.insert("INSUFFICIENT_CAPACITY", "IC", 10L, 4L);
		rows.insert("FEATURE_CAPACITY_MAP", "IC", 12, "1.0", 6L);
		rows.event("US", EventType.USAGE_EVENT, 12, "1.0", "EXPLICIT_FEATURE", 2000);
		rows.insert("USAGE_EVENTS", "US", 1L, 2L, 3L, 4L);
		rows.license("US", "usageSig", "12:1.0");
		rows.event("OV", EventType.OVERAGE_EVENT, 12, "1.0", "IMPLICIT_FEATURE", 3000);
		rows.insert("OVERAGE_EVENTS", "OV", 5L, 6L, 7L);
		rows.license("OV", "overageSig", "12:1.1");

		InsufficientCapacityEvent insufficient = stored(all(EventType.INSUFFICIENT_CAPACITY),
				InsufficientCapacityEvent.class, "IC", EventType.INSUFFICIENT_CAPACITY, 12, "1.0", EXPLICIT_FEATURE,
				1000);
		assertEquals(10, insufficient.getRequestedCapacity());
		assertEquals(4, insufficient.getAvailableCapacity());
		assertEquals(capacities(12, "1.0", 6L), insufficient.getCurrentConsumption());

		UsageEvent usage = stored(all(EventType.USAGE_EVENT), UsageEvent.class, "US", EventType.USAGE_EVENT, 12,
				"1.0", EXPLICIT_FEATURE, 2000);
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L), Arrays.asList(usage.getUsedCapacity(),
				usage.getAvailableCapacity(), usage.getRequestedCapacity(), usage.getOverageAllowedCapacity()));
		assertEquals("12:1.0", usage.getLicenseKey());

		OverageEvent overage = stored(all(EventType.OVERAGE_EVENT), OverageEvent.class, "OV", EventType.OVERAGE_EVENT,
				12, "1.0", IMPLICIT_FEATURE, 3000);
		assertEquals(Arrays.asList(5L, 6L, 7L), Arrays.asList(overage.getOverageCapacity(),
				overage.getRequestedCapacity(), overage.getOverageAllowedCapacity()));
		assertEquals("12:1.1", overage.getLicenseKey());
	}

	@Test
	void featureSetAndTimeWindowNarrowTheEvents() throws Exception {
		rows.event("A", EventType.LICENSE_ADDED, 12, "1.0", "EXPLICIT_FEATURE", 1000);
		rows.event("B", EventType.LICENSE_ADDED, 13, "1.0", "EXPLICIT_FEATURE", 2000);
		rows.event("C", EventType.LICENSE_ADDED, 12, "1.1", "EXPLICIT_FEATURE", 3000);
		rows.event("D", EventType.LICENSE_DELETED, 12, "1.0", "EXPLICIT_FEATURE", 2000);

		Set<Feature> features = new HashSet<>(Arrays.asList(new Feature(12, "1.0"), new Feature(12, "1.1")));
		// 12/1.0 matches A, 12/1.1 matches C, and B's 13/1.0 is left out. D has 12/1.0 but a
		// different type, so it never appears.
		assertEquals(new HashSet<>(Arrays.asList("A", "C")),
				ids(handle.getUsageEvents(features, null, null, EventType.LICENSE_ADDED)));
		// From 2000 keeps B, whose time is exactly 2000, so the lower bound is inclusive.
		assertEquals(new HashSet<>(Arrays.asList("B", "C")),
				ids(handle.getUsageEvents(null, new Date(2000), null, EventType.LICENSE_ADDED)));
		// 1000 to 2000 keeps both A and B, so the upper bound is inclusive too.
		assertEquals(new HashSet<>(Arrays.asList("A", "B")),
				ids(handle.getUsageEvents(null, new Date(1000), new Date(2000), EventType.LICENSE_ADDED)));
		assertEquals(new HashSet<>(Arrays.asList("A", "B")),
				ids(handle.getUsageEvents(null, null, new Date(2000), EventType.LICENSE_ADDED)));
		// Both filters apply together: A falls before 1500 and B is outside the feature set, which
		// leaves C.
		assertEquals(Collections.singleton("C"),
				ids(handle.getUsageEvents(features, new Date(1500), new Date(3000), EventType.LICENSE_ADDED)));
	}

	@Test
	void licenseThatDoesNotDecryptIsLoggedAndLeftOut() throws Exception {
		rows.event("L", EventType.LICENSE_ADDED, 12, "1.0", "EXPLICIT_FEATURE", 1000);
		rows.license("L", "good", "12:1.0");
		// The second license text is not a readable license; the event must still come back,
		// carrying only the good one.
		rows.license("L", "bad", "not a license");
		final List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler collects records from the java.util.logging logger named after
		// RetrieveLicenseEvent. The local reference keeps that logger alive while the handler is
		// attached, because LogManager holds loggers only weakly.
		Logger logger = Logger.getLogger(RetrieveLicenseEvent.class.getName());
		logger.addHandler(handler);
		try {
			LicenseEvent event = (LicenseEvent) all(EventType.LICENSE_ADDED).get(0);
			assertEquals(Collections.singleton("12:1.0"), raw(event.getAssociatedLicenses()));
		} finally {
			// Removed in finally, so the handler stops collecting records even if the assertion
			// fails.
			logger.removeHandler(handler);
		}
		assertEquals(1, logged.size());
		// There must be exactly one message, and it must quote the unreadable license text.
		assertTrue(logged.get(0).contains("not a license"), logged.get(0));
	}

	@Test
	void failedRetrievalGivesNull() {
		// A schema that does not exist makes the query fail; getUsageEvents reports this as null
		// rather than throwing.
		HandleUsageEvents noSchema = new HandleUsageEvents(rows.ldbm, "NO_SUCH_SCHEMA", 0, null, null);
		assertNull(noSchema.getUsageEvents(null, null, null, EventType.CUSTOM));
	}
}
