/*
 * Test fixture that gives each instance its own in-memory HSQLDB database, has LocalDBManager
 * build the usage schema in it, and fills that schema with the rows the retrieval code under test
 * reads. event() and license() write a fixed set of rows made from an event ID through insert().
 * The static stored() asserts that a retrieved event carries exactly those derived values, so the
 * two must change together. ids() reduces events to IDs for set comparisons, and sessions() lets
 * tests check that a retrieval leaves no sessions open.
 */
package com.hp.autopassj.core.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new in-memory usage database set up by LocalDBManager, and the rows the library stores when
 * events happen, written with parameterised SQL.
 */
public class UsageRows {

	public static final String SCHEMA = "AUTOPASS_USAGE_SCHEMA";
	/**
	 * Gives each instance a distinct database name (usage1, usage2, ...). In-memory HSQLDB
	 * databases with the same name are shared within a JVM, so a repeated name would mix rows
	 * between tests.
	 */
	private static final AtomicInteger DATABASES = new AtomicInteger();

	public final String url = "jdbc:hsqldb:mem:usage" + DATABASES.incrementAndGet();
	/**
	 * Public so tests can hand the same manager to the retrieval classes; it is built with the
	 * last argument false, which LocalDBManagerTest's bridge-mode test sets to true.
	 */
	public final LocalDBManager ldbm;
	/**
	 * One connection kept for the fixture's life and used by every insert and session count; it
	 * stays open, so it is part of the count sessions() reports.
	 */
	private final Connection connection;

	public UsageRows() throws SQLException {
		ldbm = new LocalDBManager(url, "sa", "", SCHEMA, false);
		connection = ldbm.getConnection();
	}

	/**
	 * No column list is written, so the values must cover every column of the table in its own
	 * order. Example: insert("EVENT_LOCKS", "L1", 7, "lock-L1") builds INSERT INTO
	 * AUTOPASS_USAGE_SCHEMA.EVENT_LOCKS VALUES (?, ?, ?) and binds the three values to parameters
	 * 1 to 3.
	 */
	public void insert(String table, Object... values) throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO " + SCHEMA + "." + table + " VALUES (?");
		for (int i = 1; i < values.length; i++) {
			sql.append(", ?");
		}
		try (PreparedStatement stmt = connection.prepareStatement(sql.append(")").toString())) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters count from 1, hence i + 1.
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}

	/** The sessions open on the database, this class's own among them. */
	public int sessions() throws SQLException {
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS")) {
			// COUNT(*) always returns exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * An event with one lock row and two addresses; its group, product and lock value are made
	 * from its ID.
	 */
	public void event(String id, EventType type, int featureID, String featureVersion, String featureType, long time)
			throws SQLException {
		// AUTOPASS_EVENTS column order: group, product code, product version, description, time,
		// ID, type name, feature ID, feature version, feature type. The first four are made from
		// the ID so that stored() can rebuild them.
		insert("AUTOPASS_EVENTS", "group-" + id, "code-" + id, "v-" + id, "description-" + id, time, id, type.name(),
				featureID, featureVersion, featureType);
		// Lock key 7 with value lock-<id>; stored() expects exactly this one entry.
		insert("EVENT_LOCKS", id, 7, "lock-" + id);
		insert("EVENT_INET_ADDRESSES", id, "127.0.0.1");
		insert("EVENT_INET_ADDRESSES", id, "::1");
	}

	/** Links an event to a stored license. */
	public void license(String id, String signature, String rawLicense) throws SQLException {
		// The mapper row ties the signature to the raw license text, and the event row ties the
		// event to the signature.
		insert("LICENSE_MAPPER", signature, rawLicense);
		insert("LICENSE_EVENTS", id, signature);
	}

	public static Set<String> ids(List<? extends AutopassEvent> events) {
		Set<String> ids = new HashSet<String>();
		for (AutopassEvent event : events) {
			ids.add(event.getEventID());
		}
		return ids;
	}

	/**
	 * Finds the one event with this ID and checks it against what event() stored.
	 */
	public static <T extends AutopassEvent> T stored(List<? extends AutopassEvent> events, Class<T> eventClass,
			String id, EventType type, int featureID, String featureVersion, AutopassEvent.FEATURE_TYPE featureType,
			long time) throws UnknownHostException {
		AutopassEvent event = null;
		for (AutopassEvent candidate : events) {
			if (candidate.getEventID().equals(id)) {
				// The whole list is walked, and a second match fails here, so a duplicate event
				// cannot hide behind the first.
				assertEquals(null, event, "one event " + id);
				event = candidate;
			}
		}
		// Fails if nothing matched or the match is not an eventClass; otherwise returns it cast.
		T found = assertInstanceOf(eventClass, event, id);
		assertEquals(type, found.getEventType());
		assertEquals("group-" + id, found.getAutopassGroup());
		assertEquals("code-" + id, found.getProductCode());
		assertEquals("v-" + id, found.getProductVersion());
		assertEquals("description-" + id, found.getProductDescription());
		assertEquals(featureID, found.getFeatureID());
		assertEquals(featureVersion, found.getFeatureVersion());
		assertEquals(featureType, found.getFeatureType());
		assertEquals(time, found.getEventTime());
		assertEquals(Collections.singletonMap(7, "lock-" + id), found.getLock().getValues());
		// getByName parses these literals without a name lookup, and comparing sets ignores the
		// order in which the addresses come back.
		assertEquals(new HashSet<>(Arrays.asList(InetAddress.getByName("127.0.0.1"), InetAddress.getByName("::1"))),
				new HashSet<>(found.getEventGeneratedSystemInetAdresses()));
		return found;
	}
}
