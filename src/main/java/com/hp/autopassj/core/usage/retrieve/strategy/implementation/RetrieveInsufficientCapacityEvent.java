package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.InsufficientCapacityEvent;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.utility.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for constructing INSUFFICIENT CAPACITY event object
 * from VW_INSUFFICIENT_CAPACITY_EVENT view.
 * 
 */
public class RetrieveInsufficientCapacityEvent extends AbstractEventRetrieval {

	/**
	 * Constructor.
	 * 
	 * @param ldbm
	 *            Local Data base Manager.
	 * @param argDBSchema
	 *            Schema name.
	 * @param argFeatureSet
	 *            Container for Features.
	 * @param argFrom
	 *            Start Date.
	 * @param argTo
	 *            End Date.
	 * @param eventType
	 *            Event Type.
	 */
	public RetrieveInsufficientCapacityEvent(final LocalDBManager ldbm, final String argDBSchema,
			final Set<Feature> argFeatureSet, final Date argFrom, final Date argTo, final EventType eventType) {
		super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo, eventType);
		// Every row read by retrieve() comes from VW_INSUFFICIENT_CAPACITY_EVENT, so each column
		// named in constructInsufficientCapacity must exist in this view.
		super.setViewName("VW_INSUFFICIENT_CAPACITY_EVENT");
	}

	/**
	 * Overrides AbstractEventRetrievl class retrieve method.
	 * 
	 * @throws Exception - Generic Exception.
	 */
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
			// The event list is fully built before the finally block closes the result set,
			// statement and connection, in that order.
			return constructInsufficientCapacity(resultSet);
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

	/**
	 * This method is responsible for constructing EVENT object from database for
	 * Event type INSUFFICIENT CAPACITY EVENT.
	 * @param resultSet ResultSet.
	 * @return constructed event object.
	 * @throws Exception - Generic Exception.
	 */
	private List<AutopassEvent> constructInsufficientCapacity(final ResultSet resultSet)
			throws Exception {

		ArrayList<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
		List<String> argInetAddressList = new ArrayList<String>();
		// Read once before the loop, so every event from one call carries the same event type.
		final EventType argEventType = getEventType();
		// One event per row. An empty result gives an empty list.
		while (resultSet.next()) {
			String eventId = resultSet.getString("EVENT_ID");
			Lock lock = new Lock();
			// Each row adds exactly one key/value pair to its own new Lock. A SQL NULL in KEY
			// reads as 0.
			lock.putValue(resultSet.getInt("KEY"),
					resultSet.getString("VALUE"));
			// Current consumption per feature is looked up for each event ID, so there is one
			// extra query per row.
			Map<Feature, Long> featurePriorityMap = getCurrentConsumptionMap(eventId, getConnection());
			argInetAddressList = getInetAddresses(eventId, getConnection());

			AutopassEvent.FEATURE_TYPE argFeatureType = null;
			// Only the exact text IMPLICIT_FEATURE maps to implicit. Any other value is treated as
			// explicit.
			if (resultSet.getString("FEATURE_TYPE").equals(
					AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name())) {
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			} else {
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}

			// REQUESTED_CAPACITY and AVAILABLE_CAPACITY are read as long, so a SQL NULL in either
			// becomes 0.
			AutopassEvent insufficientCapacityEvent = new InsufficientCapacityEvent(argEventType,
					resultSet.getString("AUTOPASS_GROUP"),
					resultSet.getString("PRODUCT_CODE"),
					resultSet.getString("PRODUCT_VERSION"),
					resultSet.getString("PRODUCT_DESCRIPTION"),
					resultSet.getInt("FEATURE_ID"),
					resultSet.getString("FEATURE_VERSION"),
					argFeatureType, resultSet.getLong("REQUESTED_CAPACITY"),
					resultSet
							.getLong("AVAILABLE_CAPACITY"),
					featurePriorityMap, lock,
					eventId, resultSet.getLong("EVENT_TIME_MILLIS"));
			insufficientCapacityEvent.setEventGeneratedSystemInetAdresses(Util
					.getInetAddress(argInetAddressList));
			resultList.add(insufficientCapacityEvent);
		}

		return resultList;
	}

}
