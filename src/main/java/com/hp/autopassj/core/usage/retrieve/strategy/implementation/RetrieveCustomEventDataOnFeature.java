/*
 * Reads CUSTOM events for a set of features and a time range through the AbstractEventRetrieval
 * base class, using the VW_CUSTOM_EVENTS_DATA view, and builds one CustomEvent per row. The
 * LocalDBManager comes in through the constructor, so createConnection does nothing. retrieve
 * stores the base class's default where clause, asks prepareViewData for the query text, and runs
 * it on one connection. It then closes the result set, statement and connection in that order.
 * Each row also gets its inet addresses from the base class and its custom attributes from a
 * separate query, each on a newly requested connection.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.CustomEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.utility.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retrieves the CUSTOM events for a particular feature between for a given time
 * range
 * 
 * 
 */
public class RetrieveCustomEventDataOnFeature extends AbstractEventRetrieval {

	public RetrieveCustomEventDataOnFeature(LocalDBManager ldbm,String argDBSchema, Set<Feature> argFeatureSet,
			Date argFrom, Date argTo, EventType eventType) {
		super(ldbm,argDBSchema, argFeatureSet, argFrom, argTo,eventType);
		// Field initializers run right after the super call and before this line, so the "= null"
		// on the field below does not undo this assignment.
		this.ldbm = ldbm;
		super.setViewName("VW_CUSTOM_EVENTS_DATA");
	}

	/**
	 * Left empty because the manager was already given to the constructor; calling it neither
	 * opens nor replaces anything.
	 */
	@Override
	public void createConnection(String url, String argUserName,
			String argPassword,String dbschema,boolean smBridgeDb) throws SQLException {
	}
	
	
	private LocalDBManager ldbm = null;

	@Override
	public Connection getConnection() throws SQLException {
		try {
			return ldbm.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}
	@Override
	public List<AutopassEvent> retrieve() throws Exception {
		
		ResultSet resultSet =null;
		PreparedStatement stmt = null;
		// Taken before the try, so if it throws, the finally block never runs and nothing is left
		// to close.
		Connection connection = getConnection();
		try {
			// The base class keeps the where clause; prepareViewData then receives the open
			// connection and returns the query text, which is prepared and run here.
			super.setWhereClause(super.constructDefaultWhereClause());
			String query  = super.prepareViewData(connection);
			stmt = connection.prepareStatement(query);
			 resultSet = stmt.executeQuery();
			return constructCustomEventData(resultSet);
		} finally {
				
			
			// Closed in reverse order of opening: result set, statement, then connection.
			if (resultSet != null)
				resultSet.close();
			if (stmt != null)
				stmt.close();
			if (connection != null)
				connection.close();
		}
	}

	private List<AutopassEvent> constructCustomEventData(ResultSet resultSet) throws Exception{

		List<AutopassEvent> lstAutopassEvents = new ArrayList<AutopassEvent>();
		while (resultSet.next()) {
			String eventID = resultSet.getString("EVENT_ID");
			int key = resultSet.getInt("KEY");
			String value = resultSet.getString("VALUE");
			Lock lock = new Lock();
			lock.putValue(key, value);
			
			// A new connection is requested for each row and handed to the base class lookup.
			List<String> inetAddresses = super.getInetAddresses(eventID,getConnection());
			Map<String, String> customAttributeMap = constructCustomAttributeMap(eventID);
			AutopassEvent.FEATURE_TYPE argFeatureType = null;
			if (resultSet.getString("FEATURE_TYPE").equals(
					AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name())) {
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			} else {
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}

			AutopassEvent aCustomEvent = new CustomEvent(resultSet
					.getString("AUTOPASS_GROUP"), resultSet
					.getString("PRODUCT_CODE"), resultSet
					.getString("PRODUCT_VERSION"), resultSet
					.getString("PRODUCT_DESCRIPTION"), resultSet.getInt("FEATURE_ID"),
					resultSet.getString("FEATURE_VERSION"), argFeatureType, lock,
					resultSet.getString("CUSTOMER_ID"), resultSet
							.getString("USER_ID"), resultSet
							.getString("CUSTOMER_EVENT_TYPE"), resultSet
							.getString("MODULE"), resultSet.getString("ACTIVITY"),
					customAttributeMap, resultSet.getInt("USERCAPACITY"),eventID,
					resultSet.getLong("EVENT_TIME_MILLIS"));

			aCustomEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(
					inetAddresses));
			lstAutopassEvents.add(aCustomEvent);
		}
		return lstAutopassEvents;
	}

	/**
	 * A repeated CUSTOM_KEY keeps the value of the last row read, and an event with no attribute
	 * rows gets an empty map; the schema prefix comes from the base class.
	 */
	private Map<String, String> constructCustomAttributeMap(String eventID) throws Exception{
		Map<String, String> attrMap =  new HashMap<String, String>();
		String selectStatement = "SELECT * FROM " + super.getDbschema() + ".CUSTOM_ATTRIBUTE cusAttributeEvents WHERE cusAttributeEvents.EVENT_ID = ?";
		// The connection, statement and result set opened for this event are closed on return.
		try (Connection connection = getConnection();
				PreparedStatement prepStmt = connection.prepareStatement(selectStatement)) {
			prepStmt.setString(1, eventID);
			
			try (ResultSet resultAttrInfo = prepStmt.executeQuery()) {
				while (resultAttrInfo.next()) {
					attrMap.put(resultAttrInfo.getString("CUSTOM_KEY"), 
							resultAttrInfo.getString("CUSTOM_VAL"));
				}
			}
		}
		return attrMap;
	}
}
