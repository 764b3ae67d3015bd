/*
 * Reads usage events from the VW_USAGE_EVENT view and builds one UsageEvent per row, with the
 * crypto settings passed up to AbstractConsumableEventRetrieval. retrieve sets the base class's
 * default where clause, runs the query it prepares and closes the result set, statement and
 * connection in that order. constructUsageEvents maps each row's columns, lock pair, feature type
 * and looked-up addresses onto the event.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.UsageEvent;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.utility.Util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class RetrieveUsageEvent extends AbstractConsumableEventRetrieval {

	public RetrieveUsageEvent(LocalDBManager ldbm, String argDBSchema, Set<Feature> argFeatureSet, Date argFrom,
			Date argTo, EventType eventType, int enableCryptoType, String argSymmetricKey, InputStream argPublicKey) {
		super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, argSymmetricKey, argPublicKey);
		// This fixes the view this class reads; the where clause is set later, in retrieve.
		super.setViewName("VW_USAGE_EVENT");
	}

	@Override
	public List<AutopassEvent> retrieve() throws Exception {
		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		
		Connection connection = getConnection();
		try {

			super.setWhereClause(super.constructDefaultWhereClause());
			
			String query = super.prepareViewData(connection);

			stmt = connection.prepareStatement(query);
			resultSet = stmt.executeQuery();

			// construct Usage Events
			return constructUsageEvents(resultSet);

		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	}

	private List<AutopassEvent> constructUsageEvents(ResultSet resultSet) throws Exception {
		List<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
		List<String> argInetAddressList = new ArrayList<String>();

		// Every event gets the type passed to the constructor, read once here, not a type from the
		// row.
		EventType argEventType = getEventType();

		while (resultSet.next()) {

			Lock lock = new Lock();
			// Each row carries one lock key/value pair, stored in a fresh Lock for that event.
			lock.putValue(resultSet.getInt("KEY"), resultSet.getString("VALUE"));
			// The addresses are looked up by the row's EVENT_ID through a connection from
			// getConnection, separate from the one behind this result set.
			argInetAddressList = getInetAddresses(resultSet.getString("EVENT_ID"), getConnection());

			AutopassEvent.FEATURE_TYPE argFeatureType = null;
			// Only the exact name IMPLICIT_FEATURE maps to implicit; any other value is treated as
			// explicit.
			if (resultSet.getString("FEATURE_TYPE").equals(AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name())) {
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			} else {
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}
			
			// The capacities go in the order used, available, requested, overage-allowed, each
			// read as a long, so a SQL NULL column becomes 0.
			AutopassEvent usageEvent = new UsageEvent(argEventType, resultSet.getString("AUTOPASS_GROUP"),
					resultSet.getString("PRODUCT_CODE"), resultSet.getString("PRODUCT_VERSION"),
					resultSet.getString("PRODUCT_DESCRIPTION"), resultSet.getInt("FEATURE_ID"),
					resultSet.getString("FEATURE_VERSION"), argFeatureType, 
					resultSet.getLong("USED_CAPACITY"), resultSet.getLong("AVAILABLE_CAPACITY"),resultSet.getLong("REQUESTED_CAPACITY"), 
					resultSet.getLong("OVERAGE_ALLOWED_CAPACITY"), lock, resultSet.getString("RAW_LICENSE_STRING"),
					resultSet.getString("EVENT_ID"), resultSet.getLong("EVENT_TIME_MILLIS"));
			// The address strings pass through Util.getInetAddress before being attached to the
			// event.
			usageEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(argInetAddressList));
			resultList.add(usageEvent);
		}

		return resultList;
	}

}
