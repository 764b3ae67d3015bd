/*
 * Builds a throwaway HSQLDB file database, writes one license-added, one usage and one custom
 * event into it with plain JDBC inserts, then reads them back through the library's retrieval
 * classes and prints them. insert writes one row, event writes the row all event types share plus
 * its address row, and print renders any event with the fields of its subclass. main writes every
 * row and closes its connection before the first retrieval, and shuts ldbm down last.
 */
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.CustomEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.LicenseEvent;
import com.hp.autopassj.core.events.UsageEvent;
import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.usage.localdb.HandleUsageEvents;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.retrieve.context.CustomEventRetrievalContext;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveCustomEventDataOnCondition;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveLicenseUsageEvent;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Sets up a usage database in a temporary folder, stores a few events as the library does when
 * they happen, and prints what the retrievals return. Licenses are stored with crypto off (type
 * 0), so each raw license is its text FEATURE_ID:FEATURE_VERSION.
 */
public class UsageExample {

	static final String SCHEMA = "AUTOPASS_USAGE_SCHEMA";

	/**
	 * Emits one placeholder per value, e.g. three values give (?, ?, ?), and binds them by
	 * position, so values must follow the table's column order. The first placeholder is written
	 * before the loop, so at least one value is expected.
	 */
	static void insert(Connection connection, String table, Object... values) throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO " + SCHEMA + "." + table + " VALUES (?");
		for (int i = 1; i < values.length; i++) {
			sql.append(", ?");
		}
		try (PreparedStatement stmt = connection.prepareStatement(sql.append(")").toString())) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}

	/**
	 * The type is stored by its enum name, and feature 12 version 1.0 matches the license text
	 * 12:1.0 written below.
	 */
	static void event(Connection connection, String id, EventType type, long time) throws SQLException {
		insert(connection, "AUTOPASS_EVENTS", "example", "EX-1", "1.0", "Example product", time, id, type.name(), 12,
				"1.0", "EXPLICIT_FEATURE");
		insert(connection, "EVENT_INET_ADDRESSES", id, "127.0.0.1");
	}

	static void print(String title, List<? extends AutopassEvent> events) {
		System.out.println(title);
		for (AutopassEvent event : events) {
			String detail = "";
			// Other event types print with an empty detail, and a null address list prints as
			// null.
			if (event instanceof LicenseEvent) {
				for (License license : ((LicenseEvent) event).getAssociatedLicenses()) {
					detail += " license=" + license.getRawLicense();
				}
			} else if (event instanceof UsageEvent) {
				detail = " used=" + ((UsageEvent) event).getUsedCapacity() + " license="
						+ ((UsageEvent) event).getLicenseKey();
			} else if (event instanceof CustomEvent) {
				detail = " customer=" + ((CustomEvent) event).getCustomerId() + " attributes="
						+ ((CustomEvent) event).getCustomAttributes();
			}
			System.out.println("  " + event.getEventType() + " " + event.getEventID() + " feature="
					+ event.getFeatureID() + ":" + event.getFeatureVersion() + " time=" + event.getEventTime()
					+ " from=" + event.getEventGeneratedSystemInetAdresses() + detail);
		}
	}

	public static void main(String[] args) throws Exception {
		// A new directory per run, so no rows from an earlier run are read back.
		String url = "jdbc:hsqldb:file:" + Files.createTempDirectory("usage-example").resolve("usagedb");
		LocalDBManager ldbm = new LocalDBManager(url, "sa", "", SCHEMA, false);

		Connection connection = ldbm.getConnection();
		event(connection, "license-added-1", EventType.LICENSE_ADDED, 1000);
		insert(connection, "LICENSE_MAPPER", "signature-1", "12:1.0");
		// Both the license-added and the usage event link to signature-1, here and below, so both
		// are tied to license 12:1.0.
		insert(connection, "LICENSE_EVENTS", "license-added-1", "signature-1");
		event(connection, "usage-1", EventType.USAGE_EVENT, 2000);
		insert(connection, "USAGE_EVENTS", "usage-1", 3L, 7L, 3L, 0L);
		insert(connection, "LICENSE_EVENTS", "usage-1", "signature-1");
		event(connection, "custom-1", EventType.CUSTOM, 3000);
		insert(connection, "CUSTOM_EVENTS", "custom-1", "acme", "alice", "report", "billing", "export", 1L);
		insert(connection, "CUSTOM_ATTRIBUTE", "custom-1", "format", "pdf");
		connection.close();

		HandleUsageEvents handle = new HandleUsageEvents(ldbm, SCHEMA, 0, null, null);
		print("getUsageEvents(LICENSE_ADDED):", handle.getUsageEvents(null, null, null, EventType.LICENSE_ADDED));
		print("getUsageEvents(USAGE_EVENT):", handle.getUsageEvents(null, null, null, EventType.USAGE_EVENT));

		// Filters by the license text stored under signature-1.
		print("RetrieveLicenseUsageEvent(12:1.0):", new RetrieveLicenseUsageEvent(ldbm,
				new HashSet<EventType>(Arrays.asList(EventType.LICENSE_ADDED, EventType.USAGE_EVENT)),
				Collections.singleton("12:1.0"), SCHEMA, null, null, 0, null, null).retrieve());

		RetrieveCustomEventDataOnCondition custom = new RetrieveCustomEventDataOnCondition(SCHEMA, "acme", null, null,
				null, null, null);
		// Uses the same url and credentials as ldbm, so it reads the rows written above.
		custom.createConnection(url, "sa", "", SCHEMA, false);
		print("Custom events of customer acme:", new CustomEventRetrievalContext(custom).retrieve());

		ldbm.shutdownDB();
	}
}
