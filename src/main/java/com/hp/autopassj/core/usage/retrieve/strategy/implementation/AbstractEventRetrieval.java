package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.usage.AutoPassUsagePersistenceLocal;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.retrieve.strategy.EventRetrieval;
import com.hp.autopassj.services.logger.Logger;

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
 *	<p>
 *	 An abstraction class for the EventRetrieval interface.
 *	 This act as template by implementing some part of event retrieval process and
 *	 leaves rest to extending classes.
 *	
 */
public abstract class AbstractEventRetrieval 
                implements EventRetrieval, AutoPassUsagePersistenceLocal{
	
    /**
     * DB Schema.
     */    
	private String dbschema= ""; // which db schema holds the usage data 
	
    /**
     * List to store feature specific information sent from client side application.
     */	
	private Set<Feature> featureSet = null;  // feature set wrt which data should be retrieved
	
    /**
     * Date to store information on from duration.
     */	
	private Date from = null; // starting time window from when data should be retrieved
	
    /**
     * Date to store information on to duration.
     */	
	private Date to = null;  // ending time window upto when data should be retrieved
	
    /**
     * Class variables.
     */	
	private static final Package PACKAGE = AbstractEventRetrieval.class.getPackage();
	private static final String CLASS = AbstractEventRetrieval.class.getName();

    /**
     * Message to store information on Messages.
     */	
	private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
	
    /**
     * Logger instance.
     */	
	private static final Logger LOG = Logger.getLogger(CLASS);
    
    /**
     * Local Database Manager
     */	
	private LocalDBManager ldbm = null;
	
	public void createConnection(String url, String argUserName, 
			     String argPassword, String dbschema, boolean smBridgeDb)throws SQLException
	{
	}
	/**
	 * Function to return Connection instance
	 */			
	public Connection getConnection() throws SQLException {
	    // The manager supplies a fresh connection on each call, and callers close it themselves.
	    // An SQLException from the manager is printed and passed on to the caller.
	    try {
			return this.ldbm.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}
          
	/**
	 * Constructor
	 * @param LocalDBManager ldbm
	 * @param String dbschema
	 * @param Set<Feature> featureSet
	 * @param Date from 
	 * @param Date to
	 * @param EventType eventType
	 * */
	public AbstractEventRetrieval(LocalDBManager ldbm,
			                              String argDBSchema, Set<Feature> argFeatureSet, 
			                              Date argFrom, Date argTo, EventType argEventType){
		// Only this constructor sets the LocalDBManager, event type and feature set, which
		// getConnection and the default where clause depend on.
		this.ldbm = ldbm;
		this.dbschema = argDBSchema;
		this.eventType = argEventType; 
		this.featureSet = argFeatureSet;
		this.from = argFrom;
		this.to= argTo;
	}
	
	/**
	 * Constructor
	 * @param String dbschema
	 * @param Date from 
	 * @param Date to
	 * */
	public AbstractEventRetrieval(String argDBSchema,Date argFrom, Date argTo){
		// The manager, feature set and event type stay null, so getFeatureStringForWhere returns
		// an empty string and getEventType returns null.
		this.dbschema = argDBSchema;
		this.from = argFrom;
		this.to= argTo;
	}
	
	/**
	 * Method to build the select query on the view with the current where clause.
	 * */
	protected final String prepareViewData(Connection localConnection) throws SQLException{
		// The where clause is appended as last set; with the initial empty string every row of the
		// view is selected.
		StringBuilder strRetrieveEvent = new StringBuilder();
		strRetrieveEvent.append("SELECT * FROM ").
		                    append(getViewName()).
		                    append(" ").append( this.whereClause);
		return strRetrieveEvent.toString();
	}
		
	/**
	 * Method to retrieve InetAddress information.
	 * @param String eventID
	 * @param Connection con
	 * */
	protected final List<String> getInetAddresses(String eventID, Connection localConnection)throws SQLException{		
		List<String> inetAddressList = new ArrayList<String>();		
		StringBuffer retrieveInetInfo = new StringBuffer();
		// The schema name cannot be a bound parameter, so it is concatenated; only the event id is
		// bound.
		retrieveInetInfo.append("SELECT INET_ADDRESS FROM " + getDbschema() + ".EVENT_INET_ADDRESSES ").
		                   append("WHERE ").append("EVENT_ID = ?");
		PreparedStatement prepstmt = null;
		ResultSet resultInetInfo = null;
		try {
			prepstmt = localConnection.prepareStatement(retrieveInetInfo.toString());
			prepstmt.setString(1, eventID);
			resultInetInfo = prepstmt.executeQuery();
			while(resultInetInfo.next()){
				inetAddressList.add(resultInetInfo.getString("INET_ADDRESS"));
			}
		}finally {
			if (resultInetInfo != null) {
				try {
					resultInetInfo.close();
				} catch (SQLException e) {
					String message = MESSAGES.getMessage("exception.while.statement.close");
					LOG.error("AbstractEventRetrieval.getInetAddresses(...).finally block", message);
				}
			}
			if (prepstmt != null) {
				try {
					prepstmt.close();
				} catch (SQLException e) {
					String message = MESSAGES.getMessage("exception.while.statement.close");
					LOG.error("AbstractEventRetrieval.getInetAddresses(...).finally block", message);
				}
			}
			// The connection passed in is closed here, so a caller must hand in a connection it no
			// longer needs.
			if (localConnection != null) {
				try {
					localConnection.close();
				} catch (SQLException e) {
					String message = MESSAGES.getMessage("exception.while.statement.close");
					LOG.error("AbstractEventRetrieval.getInetAddresses(...).finally block", message);
				}
			}
		}//finally block ends
		return inetAddressList;
	}
	
	/**
	 * Method to retrieve Feature Capacity map.
	 * @param eventID
	 * @param Connection con
	 * */
	protected final Map<Feature, Long> getCurrentConsumptionMap(String eventID, Connection localConnection)
                                           throws SQLException{
		// Rows that map to an equal Feature overwrite the capacity stored for it earlier.
		Map<Feature, Long> currentConsumptionMap = new HashMap<Feature, Long>();
		StringBuilder retrieveCapacityInfo = new StringBuilder();
		retrieveCapacityInfo.append("SELECT feaEvents.FEATURE_ID fea_id, feaEvents.FEATURE_VERSION fea_version, ");
		retrieveCapacityInfo.append("feaEvents.CAPACITY FROM ");
		retrieveCapacityInfo.append(getDbschema().toString());
		retrieveCapacityInfo.append(".FEATURE_CAPACITY_MAP feaEvents ");
		retrieveCapacityInfo.append(" WHERE feaEvents.EVENT_ID = ?");
		PreparedStatement prepstmt = null;
		ResultSet resultCapacityInfo = null;
		try {
			prepstmt = localConnection.prepareStatement(retrieveCapacityInfo.toString());
			prepstmt.setString(1, eventID);
			resultCapacityInfo = prepstmt.executeQuery();
			while(resultCapacityInfo.next()){
				Feature capacityFeature = new Feature(resultCapacityInfo.getInt("fea_id"), 
                                                resultCapacityInfo.getString("fea_version"));
				currentConsumptionMap.put(capacityFeature, resultCapacityInfo.getLong("CAPACITY"));
			}
		}finally {
			if (resultCapacityInfo != null) {
				try {
					resultCapacityInfo.close();
				} catch (SQLException e) {
					String message = MESSAGES.getMessage("exception.while.statement.close");
					LOG.error("AbstractEventRetrieval.getInetAddresses(...).finally block",
							message);
				}
			}
			if (prepstmt != null) {
				try {
					prepstmt.close();
				} catch (SQLException e) {
					String message = MESSAGES.getMessage("exception.while.statement.close");
					LOG.error("AbstractEventRetrieval.getInetAddresses(...).finally block",
							message);
				}
			}
			// As in getInetAddresses, the passed connection is consumed by this call.
			if (localConnection != null) {
				try {
					localConnection.close();
				} catch (SQLException e) {
					String message = MESSAGES.getMessage("exception.while.statement.close");
					LOG.error("AbstractEventRetrieval.getInetAddresses(...).finally block",
							message);
				}
			}
		}//finally block ends
		return currentConsumptionMap;
	}
	
	/**
	 * Setter method to set the viewName.
	 * @param String viewName
	 * */
	protected void setViewName(String argViewName){
		this.viewName = argViewName;
	}
	
	/**
	 * Getter method to retrieve viewName.
	 * @return String viewName
	 * */
	protected String getViewName(){
		// The schema is prefixed, e.g. schema USAGE and view VW_X give USAGE.VW_X.
		return getDbschema() + "." + this.viewName;
	}
		
	/**
	 * Setter method to set the whereClause.
	 * @param String whereClause
	 * */
	protected void setWhereClause(String argWhereClause){
		this.whereClause = argWhereClause;
	}
		
	/**
	 * Getter method to get dbschema.
	 * @return String dbschema
	 * */
	protected String getDbschema(){
		return this.dbschema;
	}
	
	/**
	 * Getter method to get Feature Set.
	 * @return Set<Feature> featureSet
	 * */
	protected Set<Feature> getFeatureSet(){
		return this.featureSet;
	}
	
	/**
	 * Getter method to get from 
	 * @return Date from
	 * */
	protected Date getFrom(){
		return this.from;
	}
	
	/**
	 * Getter method to get to 
	 * @return Date to
	 * */
	protected Date getTo(){
		return this.to;
	}
		
	/**
	 * Getter method to get event type
	 * @return EventType eventType 
	 * */
	protected EventType getEventType(){
		return this.eventType;
	}
	
	/**
	 * Function to get the string for Explicit and Implicit features.
	 * */
	protected String getFeatureStringForWhere(){
		// Builds a quoted, comma-separated list in set iteration order, e.g. features (12, "1.0")
		// and (7, "2'0") give '12:1.0','7:2''0'. A null or empty set gives an empty string.
		StringBuffer strFeatureList = new StringBuffer();
		if ((this.featureSet != null) && (this.featureSet.size() > 0)) {
			int count = this.featureSet.size();
			for (Feature curFeat : this.featureSet) {
				count--;
				// single quotes are doubled so the value stays inside the SQL literal
				strFeatureList.append("'" + curFeat.getFeatureID() + ":"
						+ String.valueOf(curFeat.getFeatureVersion()).replace("'", "''") + "'");
				// The countdown reaches zero on the last feature, so no trailing comma is written.
				if (count > 0) {
					strFeatureList.append(",");
				}
			}// for loop ends
		}
		return strFeatureList.toString();
	}
		
	/**
	 * Function to return default where clause
	 * */
	protected String constructDefaultWhereClause(){
			// The event type's string form is placed inside quotes as a varchar literal.
			StringBuffer strConditionClause = new StringBuffer();
			
			// EVENT_TYPE -> Varchar
			strConditionClause.append("WHERE EVENT_TYPE='").
			                       append(getEventType()).
			                       append("' ");
			
			/**
			 *ADD FEATURES CONDITION HERE
			 *Feature string format = FEATURE_ID:FEATURE_VERSION
			 ***/
			String strFeatureList = getFeatureStringForWhere();
			// The feature filter is added only when there is at least one feature, since an empty
			// IN list is not valid SQL.
			if((!(strFeatureList == null)) && (!(strFeatureList.isEmpty())) ){
				strConditionClause.append("AND ").
	                                       append("FEATURE_ID+':'+FEATURE_VERSION IN ( ").
	                                       append(strFeatureList).append(")");
			}
			// With both dates the range is inclusive, e.g. from 1000 and to 2000 give between
			// ('1000') and ('2000').
			if(getTo() != null && getFrom() != null){ // end date is also banded
				strConditionClause.append("AND ").
		                 append("EVENT_TIME_MILLIS between ('").append(getFrom().getTime()).append("') and ('").append(getTo().getTime()).append("')");
			}else if(getFrom() != null){
				// With only a start date there is just a lower bound, with only an end date just
				// an upper bound; with neither date no time filter is added.
				strConditionClause.append("AND ").
                append("EVENT_TIME_MILLIS >= ('").append(getFrom().getTime()).append("')");
			}else if(getTo() != null){
				strConditionClause.append("AND ").
                append("EVENT_TIME_MILLIS <= ('").append(getTo().getTime()).append("')");
			}
			return strConditionClause.toString();
	}
	
	
	/**
	 * Instance Variables
	 * */
	
	/**
	 * Instance variable to store Event Type specific information sent from client side application.
	 */	
	private EventType eventType = null;
	

	/**
	 * String to store view name of individual subclass specific to that    
	 * particular consumption type.    
	 */	
	private String viewName;
	
	/**
	 * String to store where clause
	 */	
	private String whereClause = ""; 
}
