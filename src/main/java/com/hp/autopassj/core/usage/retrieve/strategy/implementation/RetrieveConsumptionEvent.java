/*
 * Reads consumption events from the schema's VW_CONSUMABLE_CONSUMPTION view and turns each row
 * into a ConsumableEvent. retrieve() builds the inherited default where clause from the event
 * type, feature set and time window, runs the query on one connection, and closes the result set,
 * statement and connection afterwards. For each row, two more connections are taken from
 * getConnection() to load the feature capacity map and the inet addresses; the inherited helpers
 * close the connection they are given. The configured event type decides whether a row's capacity
 * becomes a ConsumedUnit, a LockedUnit, or neither.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RetrieveConsumptionEvent extends AbstractConsumableEventRetrieval{

	public RetrieveConsumptionEvent(LocalDBManager ldbm,String argDBSchema, Set<Feature> argFeatureSet, 
			Date argFrom, Date argTo, EventType eventType, int enableCryptoType, String argSymmetricKey, InputStream argPublicKey) {
		super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, argSymmetricKey, argPublicKey);
		// getViewName() prefixes this name with the schema, so schema "S" gives
		// "S.VW_CONSUMABLE_CONSUMPTION" in the FROM clause.
		super.setViewName("VW_CONSUMABLE_CONSUMPTION");
	}

	/**
	 * Method which returns list of event objects per instance basis for each consumption type.
	 * 
	 * @return The list of consumption type events.
	 * @throws Exception Thrown if there is a problem during processing.
	 * 
	 * */
	@Override
	public List<AutopassEvent> retrieve()throws Exception{
		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		// Taken before the try block, so if this call fails there is nothing to close.
		Connection connection = getConnection();
		
		try{
				// Must come before prepareViewData, which appends the stored where clause; it is
				// rebuilt on every call so that it always reflects the current settings.
				super.setWhereClause(super.constructDefaultWhereClause());
				
				String query = super.prepareViewData(connection);
				stmt = connection.prepareStatement(query);
				resultSet = stmt.executeQuery();
				
				// The rows are fully read into events before the finally block closes the result
				// set.
				return constructConsumptionEventData(resultSet);
		}finally {
			// Resources are closed in reverse order of opening: result set, statement, then
			// connection.
			if (resultSet != null) {
				resultSet.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (connection != null) {
				connection.close();
			}
		}//finally block ends
	}
	        
    /**
     * Private Method which constructs the ConsumableEvent list wrt the data fetched from DB for event type
     * specific constraints. 
     * @param resultSet Database result set.
     * @return Consumption events.
     * @throws Exception Thrown if there is a problem during processing.
     */
	private List<AutopassEvent> constructConsumptionEventData(
			ResultSet resultSet) throws Exception {
		
		ArrayList<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
		
		// These start empty and are overwritten for each row by the per-event lookups.
		List<String> argInetAddressList = new ArrayList<String>();
		Map<Feature, Long> currentConsumptionMap = new HashMap<Feature, Long>();
		
		while(resultSet.next()){
	        /******************** Start of Fixed entities are Fetched ****************/
	        String eventID = resultSet.getString("EVENT_ID");
	        String autopassGrp = resultSet.getString("AUTOPASS_GROUP");
	   	    String productCode = resultSet.getString("PRODUCT_CODE");
		    String productVersion = resultSet.getString("PRODUCT_VERSION");
		    String productDesc = resultSet.getString("PRODUCT_DESCRIPTION");
		    long eventTime = resultSet.getLong("EVENT_TIME_MILLIS");
		    /***********************END ***************************/
		    
		    int featureId = resultSet.getInt("FEATURE_ID");
		    String featureVer =  resultSet.getString("FEATURE_VERSION");
		    
		    int key = resultSet.getInt("KEY");
		    String value =  resultSet.getString("VALUE");
		    // A new Lock holding this row's KEY/VALUE pair is made for each row and passed to the
		    // event, and to the LockedUnit for tracker consumption.
		    Lock lock = new Lock();
		    lock.putValue(key , value);
		    
		    AutopassEvent.FEATURE_TYPE argFeatureType = null;
			// Any FEATURE_TYPE text other than the IMPLICIT_FEATURE constant name is treated as
			// explicit.
			if(resultSet.getString("FEATURE_TYPE").equals(AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name()))
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			else
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
		    //LicenseInfo specific attributes
			currentConsumptionMap = super.getCurrentConsumptionMap(eventID, 
                                                                  getConnection());
			//EventGenerated
			argInetAddressList = getInetAddresses(eventID, getConnection());
				
			// VUD_CONSUMPTION and CONSUMABLE_CONSUMPTION fill a ConsumedUnit, and
			// TRACKER_CONSUMPTION fills a LockedUnit, both from CONSUMED_CAPACITY and
			// TIME_OF_CONSUMPTION. For any other type both stay null.
			ConsumedUnit consumedUnit = null;
			
		    EventType argEventType =  getEventType();
		    
			// Release and license-cycle details are not part of a consumption row, so they are
			// always passed as null.
			ConsumableReleasedUnit argReleasedUnit = null;
			ReleasedUnit argTrackerReleaseLockedUnit = null;
			List<VUDLicenseCycleUsageInfo> argVUDLicenseCycleUsageInfoList = null;
			LockedUnit argLockedUnit = null;
			
			// Consumed Unit Details
			if(argEventType.equals(EventType.VUD_CONSUMPTION) 
				|| argEventType.equals(EventType.CONSUMABLE_CONSUMPTION)){
				consumedUnit = new ConsumedUnit(currentConsumptionMap, resultSet.getLong("CONSUMED_CAPACITY"), 
							                          resultSet.getLong("TIME_OF_CONSUMPTION"));									
			}else if(argEventType.equals(EventType.TRACKER_CONSUMPTION)){
				//LockedUnit
				argLockedUnit = new LockedUnit(currentConsumptionMap, resultSet.getLong("CONSUMED_CAPACITY"), 
						                           resultSet.getLong("TIME_OF_CONSUMPTION"),
						                           null, null, lock);		
			}
			
			AutopassEvent consumedEvent = new ConsumableEvent(argEventType, 
                        autopassGrp, productCode, productVersion, 
                        productDesc, featureId, featureVer,argFeatureType, consumedUnit,  
                        argReleasedUnit,  argTrackerReleaseLockedUnit, 
                        argVUDLicenseCycleUsageInfoList,  argLockedUnit, 
                        lock, eventID, eventTime);
			// The addresses are converted by Util before being attached to the event.
			consumedEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(argInetAddressList));
			resultList.add(consumedEvent);			
		}//Event loop ends
		// When the query matches no rows, the returned list is empty.
		return resultList;
	}	  
}
