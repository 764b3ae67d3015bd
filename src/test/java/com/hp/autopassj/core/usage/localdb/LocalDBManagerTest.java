/*
 * Tests LocalDBManager on named in-memory HSQLDB databases: schema creation, reopening without
 * data loss, bridge-mode event numbering, the default account, and shutdown. count() runs a
 * one-row query and reads its first column as an int. insertEvent() writes a minimal CUSTOM event
 * that names only the columns it fills. Each test uses its own database name, so their rows never
 * meet.
 */
package com.hp.autopassj.core.usage.localdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.autopassj.core.events.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class LocalDBManagerTest {

	static final String SCHEMA = "AUTOPASS_USAGE_SCHEMA";

	static int count(Connection connection, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	static void insertEvent(Connection connection, String eventID) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO " + SCHEMA
				+ ".AUTOPASS_EVENTS (AUTOPASS_GROUP, PRODUCT_CODE, PRODUCT_VERSION, PRODUCT_DESCRIPTION,"
				+ " EVENT_TIME_MILLIS, EVENT_ID, EVENT_TYPE) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			Object[] values = { "group", "code", "1.0", "description", 1000L, eventID, "CUSTOM" };
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}

	@Test
	void createsSchemaTablesAndViewsAndReopensWithoutLosingRows() throws SQLException {
		String url = "jdbc:hsqldb:mem:setup";
		LocalDBManager first = new LocalDBManager(url, "sa", "", SCHEMA, false);
		Connection connection = first.getConnection();
		String byType = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = ?";
		// A fresh database is expected to end up with 20 base tables and 12 views in the schema.
		assertEquals(20, count(connection, byType, SCHEMA, "BASE TABLE"));
		assertEquals(12, count(connection, byType, SCHEMA, "VIEW"));
		insertEvent(connection, "kept");

		// A second manager on the same URL must find the existing schema and keep the row inserted
		// through the first.
		LocalDBManager second = new LocalDBManager(url, "sa", "", SCHEMA, false);
		assertEquals(1, count(second.getConnection(), "SELECT COUNT(*) FROM " + SCHEMA + ".AUTOPASS_EVENTS"));
		second.shutdownDB();
	}

	@Test
	void bridgeModeNumbersEventsFromTheSequence() throws SQLException {
		LocalDBManager ldbm = new LocalDBManager("jdbc:hsqldb:mem:bridge", "sa", "", SCHEMA, true);
		Connection connection = ldbm.getConnection();
		insertEvent(connection, "first");
		insertEvent(connection, "second");
		// count() here reads the sequence ID, not a count: the second event inserted in bridge
		// mode is expected to be numbered 2.
		assertEquals(2, count(connection, "SELECT AUTOPASS_EVENT_SEQUENCE_ID FROM " + SCHEMA
				+ ".AUTOPASS_EVENTS WHERE EVENT_ID = ?", "second"));
		ldbm.shutdownDB();
	}

	@Test
	void nullUserNameConnectsWithTheDefaultAccount() throws SQLException {
		// With a null user name the password is not used, and the connection is expected to belong
		// to SA.
		LocalDBManager ldbm = new LocalDBManager("jdbc:hsqldb:mem:defaultuser", null, "ignored", SCHEMA, false);
		assertEquals("SA", ldbm.getConnection().getMetaData().getUserName());
		ldbm.shutdownDB();
	}

	@Test
	void shutdownEndsTheDatabase() throws SQLException {
		String url = "jdbc:hsqldb:mem:shutdown";
		LocalDBManager ldbm = new LocalDBManager(url, "sa", "", SCHEMA, false);
		Connection connection = ldbm.getConnection();
		insertEvent(connection, "gone");
		// A retrieval runs through the same manager first, so the shutdown comes after that
		// manager has been used.
		new HandleUsageEvents(ldbm, SCHEMA, 0, null, null).getUsageEvents(null, null, null, EventType.CUSTOM);
		ldbm.shutdownDB();
		LocalDBManager reopened = new LocalDBManager(url, "sa", "", SCHEMA, false);
		// After shutdown the same URL opens an empty database, and the row inserted earlier is
		// gone.
		assertEquals(0, count(reopened.getConnection(), "SELECT COUNT(*) FROM " + SCHEMA + ".AUTOPASS_EVENTS"));
		reopened.shutdownDB();
	}
}
