/*
 * Takes a url, credentials, schema and a flag for the local usage database, and hands out JDBC
 * connections to it.
 */
package com.hp.autopassj.core.usage;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Access to the local usage database.
 */
public interface AutoPassUsagePersistenceLocal {

	void createConnection(String url, String userName, String password, String dbschema, boolean smBridgeDb)
			throws SQLException;

	Connection getConnection() throws SQLException;
}
