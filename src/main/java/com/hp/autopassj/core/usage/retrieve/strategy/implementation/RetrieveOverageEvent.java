/*
 * Reads overage events from the VW_OVERAGE_EVENT view, filtered by the base class's default where
 * clause, and builds one OverageEvent per row. retrieve sets that clause, runs the query the base
 * class prepares, and passes the rows to constructOverageEvents, which also attaches each event's
 * looked-up addresses.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.OverageEvent;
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

public class RetrieveOverageEvent extends AbstractEventRetrieval {
	
	public RetrieveOverageEvent (LocalDBManager ldbm, String argDBSchema, Set<Feature> argFeatureSet,
			Date argFrom, Date argTo, EventType eventType) {
		super(ldbm, argDBSchema,argFeatureSet, argFrom, argTo, eventType);
		// This fixes the view this class reads; the where clause is set later, in retrieve.
		super.setViewName("VW_OVERAGE_EVENT");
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

			//construct OverageEvents from result set
			return this.constructOverageEvents(resultSet);
			
		} finally {
			// The result set, statement and connection are closed in that order, whether building
			// the events succeeded or threw.
			if ( resultSet != null ) {
				resultSet.close();
			}
			if ( stmt != null ) {
				stmt.close();
			}
			if ( connection != null ) {
				connection.close();
			}
		}
		
	}
	
	private List<AutopassEvent> constructOverageEvents(ResultSet resultSet) throws Exception{
 		List<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
		List<String> argInetAddressList = new ArrayList<String>();
		
		// Every event gets the type passed to the constructor, read once here, not a type taken
		// from the row.
		EventType argEventType = getEventType();
		
		while (resultSet.next()) {
			
			Lock lock = new Lock();
			// Each row carries one lock key/value pair, which goes into a fresh Lock for that
			// event.
			lock.putValue(resultSet.getInt("KEY"), resultSet.getString("VALUE"));
			// The addresses are looked up by the row's EVENT_ID through a connection from
			// getConnection, separate from the one behind this result set.
			argInetAddressList = getInetAddresses(resultSet.getString("EVENT_ID"), getConnection());
			
			AutopassEvent.FEATURE_TYPE argFeatureType=null;
			// Only the exact name IMPLICIT_FEATURE maps to implicit; any other value is treated as
			// explicit.
			if(resultSet.getString("FEATURE_TYPE").equals(AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name())) {
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
		    } else {
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}
			
			// The capacities are passed in the order overage, requested, overage-allowed; getLong
			// turns a SQL NULL column into 0.
			AutopassEvent overageEvent = 
					new OverageEvent(argEventType, resultSet.getString("AUTOPASS_GROUP"), resultSet.getString("PRODUCT_CODE"),
							resultSet.getString("PRODUCT_VERSION"), resultSet.getString("PRODUCT_DESCRIPTION"), 
							resultSet.getInt("FEATURE_ID"), resultSet.getString("FEATURE_VERSION"), argFeatureType, 
							resultSet.getLong("OVERAGE_CAPACITY"), resultSet.getLong("REQUESTED_CAPACITY"), 
							resultSet.getLong("OVERAGE_ALLOWED_CAPACITY"), lock, resultSet.getString("RAW_LICENSE_STRING"),
							resultSet.getString("EVENT_ID"), resultSet.getLong("EVENT_TIME_MILLIS"));
			overageEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(argInetAddressList));
			resultList.add(overageEvent);			
		}
		
		return resultList;
	}

}
