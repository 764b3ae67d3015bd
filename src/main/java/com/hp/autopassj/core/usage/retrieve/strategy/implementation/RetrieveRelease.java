/*
 * Reads release events from the VW_CONSUMABLE_RELEASE view and builds a ConsumableEvent for each
 * row, passing the crypto settings up to AbstractConsumableEventRetrieval. retrieve sets the
 * default where clause, runs the query the base class prepares and closes its resources.
 * constructReleaseEvents reads each row's product, feature and lock columns, looks up the row's
 * release map and addresses by event ID, and fills the release slot that matches the event type.
 * The consumed unit, locked unit and VUD cycle list are always passed as null.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.ConsumableEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.license.ConsumableReleasedUnit;
import com.hp.autopassj.core.license.ConsumedUnit;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.license.LockedUnit;
import com.hp.autopassj.core.license.ReleasedUnit;
import com.hp.autopassj.core.license.VUDLicenseCycleUsageInfo;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.utility.Util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RetrieveRelease extends AbstractConsumableEventRetrieval {
	
	public RetrieveRelease (LocalDBManager ldbm, String argDBSchema, Set<Feature> argFeatureSet,
			Date argFrom, Date argTo, EventType eventType, int enableCryptoType, String argSymmetricKey, InputStream argPublicKey) {
		super(ldbm, argDBSchema,argFeatureSet, argFrom, argTo, eventType, enableCryptoType, argSymmetricKey, argPublicKey);
		// This fixes the view this class reads; the where clause is built later, in retrieve.
		super.setViewName("VW_CONSUMABLE_RELEASE");
	}

	@Override
	public List<AutopassEvent> retrieve() throws Exception {
		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		
		Connection connection = getConnection();
		try {
			// set the where clause
			super.setWhereClause(super.constructDefaultWhereClause());
			
			//get the select query
			String query = super.prepareViewData(connection);
			
			//get the result set
			stmt = connection.prepareStatement(query);
			resultSet = stmt.executeQuery();

			//construct Consumed Events
			return constructReleaseEvents(resultSet);
			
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
	
	/*
	 * -------------------------------------------------------------------
	 * Construct one release event per record of the result set, with the
	 * release map and inet addresses looked up by the record's event ID
	 * -------------------------------------------------------------------
	 */
	private List<AutopassEvent> constructReleaseEvents(ResultSet resultSet) throws Exception {
		List<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
		List<String> argInetAddressList = new ArrayList<>();
		
		while ( resultSet.next() ) {
			
			// EVENT_ID keys both the per-event lookups below and the event that is built.
			String eventID = resultSet.getString("EVENT_ID");
			String autopassGrp = resultSet.getString("AUTOPASS_GROUP");
			String productCode = resultSet.getString("PRODUCT_CODE");
			String productVersion = resultSet.getString("PRODUCT_VERSION");
			String productDesc = resultSet.getString("PRODUCT_DESCRIPTION");	
			long eventTime = resultSet.getLong("EVENT_TIME_MILLIS");
			int featureId = resultSet.getInt("FEATURE_ID");
			String featureVer = resultSet.getString("FEATURE_VERSION");
			// Lock
			int key = resultSet.getInt("KEY");
			String value = resultSet.getString("VALUE");
			Lock lock = new Lock();
			// Each row holds one lock key/value pair, stored in a new Lock for that event.
			lock.putValue(key, value);
			Feature implicit_feature=null;
			AutopassEvent.FEATURE_TYPE argFeatureType=null;
			// Only IMPLICIT_FEATURE yields a Feature object, built from the same FEATURE_ID and
			// FEATURE_VERSION columns read above; for explicit features implicit_feature stays
			// null and is passed that way to a tracker release unit.
			if(resultSet.getString("FEATURE_TYPE").equals(AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name())){
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
		        implicit_feature=new Feature(resultSet.getInt("FEATURE_ID"),resultSet.getString("FEATURE_VERSION"));
		      }
			else {
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}
			 
			// Both lookups take the event ID and a connection from getConnection, separate from
			// the one behind resultSet; the Feature-to-Long map becomes the release map below.
			Map<Feature,Long> currentReleaseMap=getCurrentConsumptionMap(eventID,getConnection());
			argInetAddressList=getInetAddresses(eventID, getConnection());
			// The type comes from the constructor, not the row, so all events in one call share it
			// and take the same branch below.
			EventType argEventType=getEventType();
			LockedUnit argLockedUnit =null;
			ConsumableReleasedUnit argReleasedUnit=null;
			ConsumedUnit consumedUnit=null;
			List<VUDLicenseCycleUsageInfo> argVUDLicenseCycleUsageInfoList=null;
			ReleasedUnit argTrackerReleaseLockedUnit=null;
			
			/*Since in RELEASE Event, Consumed Unit will not be available
			 * Instead, Released Units will be there in the view, let's populate that.
			 */
			if(argEventType.equals(EventType.VUD_RELEASE)||argEventType.equals(EventType.CONSUMABLE_RELEASE)){
				// VUD_RELEASE and CONSUMABLE_RELEASE get a ConsumableReleasedUnit built from the
				// map, RELEASED_CAPACITY and TIME_OF_CONSUMPTION, in that order.
				argReleasedUnit=new ConsumableReleasedUnit(currentReleaseMap,resultSet.getLong("RELEASED_CAPACITY"),resultSet.getLong("TIME_OF_CONSUMPTION"));
			}
			else if(argEventType.equals(EventType.TRACKER_RELEASE)){
				// TRACKER_RELEASE gets a ReleasedUnit whose arguments run map,
				// TIME_OF_CONSUMPTION, implicit feature, null, RELEASED_CAPACITY, so time and
				// capacity swap places compared with the line above; any other type leaves both
				// release slots null.
				argTrackerReleaseLockedUnit=new ReleasedUnit(currentReleaseMap,resultSet.getLong("TIME_OF_CONSUMPTION"),implicit_feature, null,resultSet.getLong("RELEASED_CAPACITY"));
			}
			
			
			// At most one of the two release slots is non-null, chosen by the event type; the
			// consumed unit, VUD cycle list and locked unit are null in every case.
			AutopassEvent consumedEvent = new ConsumableEvent(argEventType, autopassGrp, productCode, productVersion,
					productDesc,featureId, featureVer, argFeatureType, consumedUnit , argReleasedUnit, argTrackerReleaseLockedUnit, 
					argVUDLicenseCycleUsageInfoList, argLockedUnit, lock, eventID, eventTime);
			// The address strings pass through Util.getInetAddress before being attached to the
			// event.
			consumedEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(argInetAddressList));
			resultList.add(consumedEvent);			
		}
		
		return resultList;
	}

}
