/*
 * Reads FEATURE_CAPACITY_CHANGE events for a set of features and a time range from the
 * VW_FEATURE_CAPACITY_CHANGED_EVENTS view through the AbstractEventRetrieval base class, and
 * builds one FeatureCapacityChangedEvent per row. retrieve runs the main query on one connection
 * and closes the result set, statement and connection in a finally block. Each event carries the
 * changed feature from the fea_Id and fea_Version columns, together with the ACTUAL_CAPACITY and
 * CURRENT_CAPACITY values. Its inet addresses are read through the base class on a newly requested
 * connection.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.FeatureCapacityChangedEvent;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.utility.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Retrieves the FEATURE_CAPACITY_CHANGE events for a particular feature between
 * for given time range
 * 
 * 
 */
public class RetrieveFeatureCapacityChange extends AbstractEventRetrieval {

	public RetrieveFeatureCapacityChange(LocalDBManager ldbm, String argDBSchema,
			Set<Feature> argFeatureSet, Date argFrom, Date argTo, EventType eventType) {
		super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo,eventType);
		super.setViewName("VW_FEATURE_CAPACITY_CHANGED_EVENTS");
	}

	@Override
	public List<AutopassEvent> retrieve() throws Exception {

		ResultSet resultSet =null;
		PreparedStatement stmt = null;
		// Obtained before the try, so a failure here leaves nothing open for the finally block.
		Connection connection = getConnection();
		try {
			
			super.setWhereClause(super.constructDefaultWhereClause());
			String query = super.prepareViewData(connection);
			stmt = connection.prepareStatement(query);
			resultSet = stmt.executeQuery();
			return constructFeatureCapacityChangedEvent(resultSet);
		}
		finally{

			// Closed in reverse order of opening, even when building the events throws.
			if (resultSet != null)
				resultSet.close();
			if (stmt != null)
				stmt.close();
			if (connection != null)
				connection.close();

	}
	}

	private List<AutopassEvent> constructFeatureCapacityChangedEvent(
			ResultSet resultSet) throws Exception{
		ArrayList<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
		// Replaced for every row at the inet address lookup below, so no addresses carry over
		// between events.
		List<String> inetAddressList =  new ArrayList<String>();
		
		while (resultSet.next()) {

			AutopassEvent featureCapacityChangedEvent =null;
			String eventID = resultSet.getString("EVENT_ID");                                  
			String autopassGrp = resultSet.getString("AUTOPASS_GROUP");
			String productCode = resultSet.getString("PRODUCT_CODE");
			String productVersion = resultSet.getString("PRODUCT_VERSION");
			String productDesc = resultSet.getString("PRODUCT_DESCRIPTION");
			long eventTime = resultSet.getLong("EVENT_TIME_MILLIS");
			int featureId = resultSet.getInt("FEATURE_ID");
			String featureVer = resultSet.getString("FEATURE_VERSION");
			// getInt gives 0 for an SQL NULL KEY; the key and value make up the single entry of
			// the event's Lock.
			int key = resultSet.getInt("KEY");
			String value = resultSet.getString("VALUE");
			Lock lock = new Lock();
			lock.putValue(key, value);
			AutopassEvent.FEATURE_TYPE argFeatureType = null;
			// Only the exact name IMPLICIT_FEATURE gives the implicit type; any other non-null
			// text maps to EXPLICIT_FEATURE, and a null column throws a NullPointerException.
			if( resultSet.getString("FEATURE_TYPE").equals(AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name()) ){
				argFeatureType =  AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			} else {
				argFeatureType =  AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}
			// The changed feature comes from fea_Id and fea_Version, separate from the FEATURE_ID
			// and FEATURE_VERSION passed as the event's own feature.
			Feature capacityChangedFeature = new Feature(resultSet.getInt("fea_Id"),resultSet.getString("fea_Version"));
			inetAddressList = getInetAddresses(eventID, getConnection());
			// ACTUAL_CAPACITY and CURRENT_CAPACITY are read as long values, and null is passed for
			// the argument between the lock and the event id.
			featureCapacityChangedEvent = new FeatureCapacityChangedEvent(getEventType(), autopassGrp, productCode,
					productVersion, productDesc, featureId, featureVer, 
					argFeatureType, capacityChangedFeature,resultSet.getLong("ACTUAL_CAPACITY"),resultSet.getLong("CURRENT_CAPACITY"),
					lock, null, eventID, eventTime);
			
						
			featureCapacityChangedEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(
					inetAddressList));
			
			resultList.add(featureCapacityChangedEvent);
			
		}
		return resultList;
	}

}
