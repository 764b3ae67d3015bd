package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.FeatureExpiryEvent;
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
 * This class is responsible for constructing FEATURE EXPIRTY event object from
 * VW_FEATURE_EXPIRY view. This Class extends AbstractEventRetrieval class.
 * 
 */
public class RetrieveFeatureExpiryEvent extends AbstractEventRetrieval {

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
	public RetrieveFeatureExpiryEvent(final LocalDBManager ldbm, final String argDBSchema,
			final Set<Feature> argFeatureSet, final Date argFrom, final Date argTo, final EventType eventType) {
		super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo, eventType);
		// Every row read by retrieve() comes from VW_FEATURE_EXPIRY, so each column named in
		// constructFeatureExpiryEvent must exist in this view.
		setViewName("VW_FEATURE_EXPIRY");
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
			// The whole event list is built from the cursor before the finally block runs, so the
			// returned events do not rely on the result set staying open.
			return constructFeatureExpiryEvent(resultSet);
		} finally {
			// Resources are closed in the reverse order they were opened: result set, then
			// statement, then connection.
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
	 * Event type FEATURE EXPIRY EVENT.
	 * 
	 * @param resultSet ResultSet.
	 * @return constructed event object.
	 * @throws Exception - Generic Exception.
	 */
	private List<AutopassEvent> constructFeatureExpiryEvent(final ResultSet resultSet)
			throws Exception {

		ArrayList<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
		List<String> argInetAddressList = new ArrayList<String>();
		// One event per row. An empty result gives an empty list, never null.
		while (resultSet.next()) {
			String eventID = resultSet.getString("EVENT_ID");
			String autopassGrp = resultSet.getString("AUTOPASS_GROUP");
			String productCode = resultSet.getString("PRODUCT_CODE");
			String productVersion = resultSet.getString("PRODUCT_VERSION");
			String productDesc = resultSet.getString("PRODUCT_DESCRIPTION");
			long eventTime = resultSet.getLong("EVENT_TIME_MILLIS");
			int featureId = resultSet.getInt("FEATURE_ID");
			String featureVer = resultSet.getString("FEATURE_VERSION");
			// JDBC reads a SQL NULL in KEY as 0.
			int key = resultSet.getInt("KEY");
			String value = resultSet.getString("VALUE");
			boolean isExplicit = false;
			Lock lock = new Lock();
			// Each row adds exactly one key/value pair to its own new Lock.
			lock.putValue(key, value);

			AutopassEvent.FEATURE_TYPE argFeatureType = null;
			// Only the exact text IMPLICIT_FEATURE maps to implicit. Any other value, including a
			// different case, is treated as explicit and sets isExplicit for the Feature below.
			if (resultSet.getString("FEATURE_TYPE").equals(
					AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE.name())) {
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			} else {
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
				isExplicit = true;
			}

			Feature expiredFeature = new Feature(featureId, featureVer, isExplicit);
			// Addresses are looked up separately for each event ID, so there is one extra query
			// per row.
			argInetAddressList = getInetAddresses(eventID, getConnection());
			AutopassEvent featureExpiryEvent = new FeatureExpiryEvent(getEventType(), autopassGrp, productCode,
					productVersion, productDesc, featureId, featureVer, argFeatureType, expiredFeature, lock, eventID,
					eventTime);
			featureExpiryEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(argInetAddressList));
			resultList.add(featureExpiryEvent);
		}
		return resultList;
	}

}
