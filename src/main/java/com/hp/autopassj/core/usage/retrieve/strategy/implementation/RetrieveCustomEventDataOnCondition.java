/*
 * Reads CUSTOM events from the VW_CUSTOM_EVENTS_DATA view of a local database and turns each row
 * into a CustomEvent, filtering by an optional time range and by optional customer, user, module
 * and activity values. createConnection must run first, because it sets the LocalDBManager that
 * every getConnection call uses. retrieve then runs prepareViewData, which builds the query with
 * constructWhereClause and keeps the statement and result set in fields. constructCustomEventData
 * walks those rows and, for each row, opens two more connections to read the event's inet
 * addresses and custom attributes. closeConnection releases the shared statement and result set at
 * the end, whether or not building succeeded.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.CustomEvent;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.usage.AutoPassUsagePersistenceLocal;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.retrieve.strategy.CustomEventRetrieval;
import com.hp.autopassj.core.usage.utility.Util;
import com.hp.autopassj.services.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieve the Custom events for client side
 * 
 */

public class RetrieveCustomEventDataOnCondition implements CustomEventRetrieval,AutoPassUsagePersistenceLocal {
	
	/**
	 * Prefixed to every table and view name in the SQL text of this class, as in
	 * "schema.VW_CUSTOM_EVENTS_DATA".
	 */
	private String dbSchema;

	private String customerId;

	private String userId;

	private String module;

	private String activity;

	/**
	 * Null means no lower bound on EVENT_TIME_MILLIS; a null toDate likewise means no upper bound.
	 */
	private java.util.Date fromDate;

	private java.util.Date toDate;

	private String viewName;

	private static final Package PACKAGE = RetrieveCustomEventDataOnCondition.class.getPackage();
	
	private static final String CLASS = RetrieveCustomEventDataOnCondition.class.getName();
	
	private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
	
	private static final Logger LOG = Logger.getLogger(CLASS);
	
	/**
	 * Set by prepareViewData, read row by row by constructCustomEventData, and closed together
	 * with its connection by closeConnection; resultSet follows the same life.
	 */
	private Statement stmt = null;
	
	private ResultSet resultSet = null;
	
	/**
	 * Null until createConnection runs, and getConnection calls through it, so retrieve needs
	 * createConnection first.
	 */
	private LocalDBManager ldbm = null;
	
	/**
	 * Each call builds a new manager and replaces the previous one; the dbschema argument goes
	 * only to the manager, while table names in queries use the schema given to the constructor.
	 */
	public void createConnection(String url, String argUserName, String argPassword,String dbschema,boolean smBridgeDb)
			throws SQLException {
		ldbm = new LocalDBManager(url, argUserName, argPassword,dbschema,smBridgeDb);
	}

	/**
	 * Prints the stack trace of an SQLException from the manager and passes it on to the caller.
	 */
	public Connection getConnection() throws SQLException {
		try {
			// Each call asks the manager for a new connection; a retrieve over 3 rows asks 7
			// times, once for the view query and twice per row.
			return ldbm.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Null or empty strings and null dates leave that filter out of the query; the view name is
	 * fixed here.
	 */
	public RetrieveCustomEventDataOnCondition(String argDBSchema,
			String argCustomerId, String argUserId, String module,
			String activity, Date argFrom, Date argTo) {

		this.dbSchema = argDBSchema;
		this.fromDate = argFrom;
		this.toDate = argTo;
		this.viewName = "VW_CUSTOM_EVENTS_DATA";
		this.customerId = argCustomerId;
		this.userId = argUserId;
		this.module = module;
		this.activity = activity;
	}	

	@Override
	public List<CustomEvent> retrieve() throws Exception {
		// prepareViewData must come first, since constructCustomEventData reads the result set it
		// leaves open; closeConnection in the finally block releases it even when building an
		// event throws.
		try {
			prepareViewData();
			return constructCustomEventData();
		} finally {
					closeConnection();
		}
	}
	
	/**
	 * Prepare the view data from the data base
	 */
	protected final void prepareViewData() throws SQLException {
		Connection connection = null;
		try {
			// Filled by constructWhereClause with one value per "?", in the order the placeholders
			// appear in the text.
			List<String> whereParams = new ArrayList<String>();
			StringBuffer strRetrieveEvent = new StringBuffer();
			strRetrieveEvent.append("SELECT * FROM " + dbSchema + "." + viewName + " ").append(
					constructWhereClause(whereParams));
			connection = getConnection();
			PreparedStatement prepStmt = connection.prepareStatement(strRetrieveEvent.toString());
			// Kept in the field so closeConnection can later close it and reach its connection.
			stmt = prepStmt;
			for (int i = 0; i < whereParams.size(); i++) {
				// JDBC parameters start at 1; with customerId "c1" and module "m" set, parameter 1
				// is "c1" and parameter 2 is "m".
				prepStmt.setString(i + 1, whereParams.get(i));
			}
			// It stays open after this method returns; constructCustomEventData reads it and
			// closeConnection closes it.
			resultSet = prepStmt.executeQuery();
		} catch (SQLException exc) {
			// The error is logged and rethrown, so retrieve() stops with the real cause. The
			// connection is closed here too, as no statement holds it when preparing failed.
			closeConnection();
			// Null when getConnection itself failed; if the statement was already prepared,
			// closeConnection has closed this same connection, and closing a closed JDBC
			// connection does nothing.
			if (connection != null) {
				connection.close();
			}
			String message=MESSAGES.getMessage("exception.while.statement.close");
			LOG.error("RetrieveCustomEventDataOnCondition.prepareViewData(...).SQLException block",message);
			throw exc;
		}
	}	
	
	/**
	 * Closes the connection after use
	 */
	protected final void closeConnection(){
		// Failures while closing are only logged, so they never replace the result or exception
		// that retrieve passes back.
		try {
			// The result set is closed before the statement that produced it, and the statement
			// before the connection that prepareViewData opened for it.
			if (resultSet != null)
				resultSet.close();
			// The isClosed check skips a statement that is already closed, such as one left in the
			// field by an earlier retrieve.
			if (stmt != null && !stmt.isClosed()) {
				// The connection is read before the statement is closed, because JDBC's
				// Statement.getConnection throws on a closed statement.
				Connection connection = stmt.getConnection();
				stmt.close();
				connection.close();
			}
		} catch (SQLException exc) {
			String message=MESSAGES.getMessage("exception.while.statement.close");
			LOG.error("RetrieveCustomEventDataOnCondition.closeConnection(...).SQLException block",message);
		}
	}
	
	/**
	 * construct the where clause for the query; the filter values are
	 * added to whereParams in the order of their placeholders
	 * @return
	 */
	private String constructWhereClause(List<String> whereParams) {

		// Every query starts with EVENT_TYPE='CUSTOM'; the dates are written into the text as
		// millisecond numbers, so whereParams holds only the string filters, in the fixed order
		// customer, user, module, activity.
		StringBuffer strConditionClause = new StringBuffer();
		strConditionClause.append("WHERE ").append(
				"EVENT_TYPE='CUSTOM' ");

		// For example, from 1000 ms to 5000 ms gives "EVENT_TIME_MILLIS between ('1000') and
		// ('5000')"; with only one of the dates set, only that bound is added.
		if (toDate != null && fromDate != null)
			strConditionClause
					.append("AND ")
					.append("EVENT_TIME_MILLIS between ('"
							+fromDate.getTime()+
							"') and ('"
							+toDate.getTime()
							+"')");
		else if (fromDate != null)
			strConditionClause
					.append("AND ")
					.append("EVENT_TIME_MILLIS >= ('"+fromDate.getTime()+"')");
		else if (toDate != null)
			strConditionClause
					.append("AND ")
					.append("EVENT_TIME_MILLIS <= ('"+toDate.getTime()+"')");

		// A null or empty value adds neither a condition nor a parameter; with only userId "u1"
		// and activity "a" set, whereParams becomes ["u1", "a"].
		if ((customerId != null) && (!customerId.isEmpty())) {
			strConditionClause.append("AND ").append(" CUSTOMER_ID = ?");
			whereParams.add(customerId);
		}

		if ((userId != null) && (!userId.isEmpty())) {
			strConditionClause.append("AND ").append(" USER_ID = ?");
			whereParams.add(userId);
		}

		if ((module != null) && (!module.isEmpty())) {
			strConditionClause.append("AND ").append(" MODULE = ?");
			whereParams.add(module);
		}

		if ((activity != null) && (!activity.isEmpty())) {
			strConditionClause.append("AND ").append(" ACTIVITY = ?");
			whereParams.add(activity);
		}

		return strConditionClause.toString();
	}



	/**
	 * Construction of CustomEvent object from result set
	 * @return
	 */
	private List<CustomEvent> constructCustomEventData() throws Exception {
		// Stays empty when the query matched no rows.
		List<CustomEvent> lstAutopassEvents = new ArrayList<CustomEvent>();
		while (resultSet.next()) {
			String eventID = resultSet.getString("EVENT_ID");
			// getInt gives 0 for an SQL NULL KEY; the key and value form the single entry of this
			// row's Lock.
			int key = resultSet.getInt("KEY");
			String value = resultSet.getString("VALUE");
			Lock lock = new Lock();
			lock.putValue(key, value);
			// Both lookups run over their own connections while the view's result set stays open
			// on the connection from prepareViewData.
			List<String> inetAddresses = getInetAddresses(eventID);
			Map<String, String> customAttributeMap = constructCustomAttributeMap(eventID);
			AutopassEvent.FEATURE_TYPE argFeatureType = null;
			// Only the exact name IMPLICIT_FEATURE gives the implicit type; every other non-null
			// text maps to EXPLICIT_FEATURE, and a null FEATURE_TYPE throws a NullPointerException
			// here.
			if (resultSet.getString("FEATURE_TYPE").equals(
					AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name())) {
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			} else {
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}

			// USERCAPACITY and EVENT_TIME_MILLIS are read as long values.
			CustomEvent aCustomEvent = new CustomEvent(resultSet
					.getString("AUTOPASS_GROUP"), resultSet
					.getString("PRODUCT_CODE"), resultSet
					.getString("PRODUCT_VERSION"), resultSet
					.getString("PRODUCT_DESCRIPTION"), resultSet.getInt("FEATURE_ID"),
					resultSet.getString("FEATURE_VERSION"), argFeatureType, lock,
					resultSet.getString("CUSTOMER_ID"), resultSet
							.getString("USER_ID"), resultSet
							.getString("CUSTOMER_EVENT_TYPE"), resultSet
							.getString("MODULE"), resultSet.getString("ACTIVITY"),
					customAttributeMap, resultSet.getLong("USERCAPACITY"),eventID,
					resultSet.getLong("EVENT_TIME_MILLIS"));
			// The raw address strings go through Util.getInetAddress before being set on the
			// event.
			aCustomEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(
					inetAddresses));
			lstAutopassEvents.add(aCustomEvent);

		}
		return lstAutopassEvents;
	}
	
	private List<String> getInetAddresses(String eventID)
			throws SQLException {
		// Stays empty when the event has no address rows.
		List<String> inetAddressList = new ArrayList<String>();
		String selectStatement = "SELECT INET_ADDRESS FROM " + dbSchema + ".EVENT_INET_ADDRESSES WHERE EVENT_ID = ? ";
		// The connection, statement and result set opened for this event are closed on return.
		try (Connection connection = getConnection();
				PreparedStatement prepStmt = connection.prepareStatement(selectStatement)) {
			prepStmt.setString(1, eventID);
			try (ResultSet resultInetInfo = prepStmt.executeQuery()) {
				while (resultInetInfo.next()) {
					inetAddressList.add(resultInetInfo.getString("INET_ADDRESS"));
				}
			}
		}
		return inetAddressList;
	}

	/**
	 * Construction of Custom Attribute Map 
	 * @param eventID
	 * @return
	 */
	private Map<String, String> constructCustomAttributeMap(String eventID) throws SQLException {
		// A repeated CUSTOM_KEY keeps the value of the last row read, since HashMap.put replaces
		// the earlier value; an event with no rows gets an empty map.
		Map<String, String> attrMap = new HashMap<String, String>();
		String selectStatement = "SELECT * FROM " + dbSchema + ".CUSTOM_ATTRIBUTE cusAttributeEvents WHERE cusAttributeEvents.EVENT_ID = ?";
		// As in getInetAddresses, what is opened here is closed on return.
		try (Connection connection = getConnection();
				PreparedStatement prepStmt = connection.prepareStatement(selectStatement)) {
			prepStmt.setString(1, eventID);
			try (ResultSet resultAttrInfo = prepStmt.executeQuery()) {
				while (resultAttrInfo.next()) {
					attrMap.put(resultAttrInfo.getString("CUSTOM_KEY"), resultAttrInfo
							.getString("CUSTOM_VAL"));
				}
			}
		}
		return attrMap;
	}
}
