/*
 * Reads FEATURE_ACTIVATION events for a set of features and a time range from the
 * VW_FEATURE_ACTIVATION view through the AbstractEventRetrieval base class, and builds one
 * FeatureActivationEvent per row. retrieve runs the main query on one connection from the base
 * class and closes the result set, statement and connection in a finally block. For each row, the
 * activated feature is built from its own id and version columns, and the inet addresses are read
 * through the base class on a newly requested connection.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.FeatureActivationEvent;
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
 * Retrieves the FEATURE_ACTIVATION events for a particular feature between for given 
 * time range
 * 
 * 
 */
public class RetrieveFeatureActivationEvent extends AbstractEventRetrieval {

	public RetrieveFeatureActivationEvent(LocalDBManager ldbm, String argDBSchema,
			Set<Feature> argFeatureSet, Date argFrom, Date argTo, EventType eventType) {
		super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo,eventType);
		super.setViewName("VW_FEATURE_ACTIVATION");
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
			return constructFeatureActivationEvents(resultSet);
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

	private List<AutopassEvent> constructFeatureActivationEvents(
			ResultSet resultSet) throws Exception{
		ArrayList<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
		// Replaced for every row at the inet address lookup below, so no addresses carry over from
		// one event to the next.
		List<String> argInetAddressList = new ArrayList<String>();
		
		while (resultSet.next()) {
			AutopassEvent featureActivationEvent=null;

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
			// ACTIVATED_FEATURE_ID and ACTIVATED_FEATURE_VERSION form the activated feature
			// argument, kept apart from the FEATURE_ID and FEATURE_VERSION of the event's own
			// feature.
			Feature activatedFeature = new Feature(resultSet.getInt("ACTIVATED_FEATURE_ID"),resultSet.getString("ACTIVATED_FEATURE_VERSION"));
			AutopassEvent.FEATURE_TYPE argFeatureType = null;
			// Only the exact name IMPLICIT_FEATURE gives the implicit type; any other non-null
			// text maps to EXPLICIT_FEATURE, and a null column throws a NullPointerException.
			if( resultSet.getString("FEATURE_TYPE").equals(AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name()) ){
				argFeatureType =  AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			} else {
				argFeatureType =  AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}
			argInetAddressList = getInetAddresses(eventID, getConnection());
			// The event type comes from the value given to this retrieval's constructor, through
			// getEventType, not from the row.
			featureActivationEvent = new FeatureActivationEvent(getEventType(), autopassGrp, productCode,
					productVersion, productDesc, featureId, featureVer, argFeatureType,
					activatedFeature,lock,  eventID, eventTime);
			
						
			featureActivationEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(
					argInetAddressList));
			
			resultList.add(featureActivationEvent);
		}
		return resultList;
	}
}
