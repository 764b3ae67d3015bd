package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.FloatingEvent;
import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.license.server.FloatingLicense;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.utility.Util;
import com.hp.autopassj.exception.license.InvalidLicenseException;
import com.hp.autopassj.services.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for constructing FLOATING LICENSE event object from
 * VW_FLOATING_EVENTS view.
 * 
 */
public class RetrieveFloatingEvent extends AbstractEventRetrieval {
	
	/** Package name for current class. */
	private static final Package PACKAGE = RetrieveFloatingEvent.class.getPackage();
	
	/** Name of current class. */
	private static final String CLASS = RetrieveFloatingEvent.class.getName();
	
	/** Message bundle instance. */
	private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
	
	/** Initialize the logger object. */
	private static final Logger LOG = Logger.getLogger(CLASS);

	/**
	 * Constructor.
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
	public RetrieveFloatingEvent(final LocalDBManager ldbm, final String argDBSchema,
			final Set<Feature> argFeatureSet, final Date argFrom, final Date argTo,
			final EventType eventType) {
		super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo, eventType);
		// Every row read by retrieve() comes from VW_FLOATING_EVENTS, so each column named in
		// constructFloatingEventData must exist in this view.
		super.setViewName("VW_FLOATING_EVENTS");
	}

	/**
	 * Overrides AbstractEventRetrievl class retrieve method.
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
			return constructFloatingEventData(resultSet);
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
	 * Event type floating license initailize or check in / check out.
	 * @param resultSet ResultSet.
	 * @return constructed event object.
	 * @throws Exception - Generic Exception.
	 */
	private List<AutopassEvent> constructFloatingEventData(final ResultSet resultSet)
			throws Exception {
		List<AutopassEvent> lstAutopassEvents = new ArrayList<AutopassEvent>();
		// One event per row. An empty result gives an empty list, never null.
		while (resultSet.next()) {
			FloatingLicense license = null;
			String featureType = resultSet.getString("FEATURE_TYPE");
			int key = resultSet.getInt("KEY");
			String value = resultSet.getString("VALUE");
			Lock lock = new Lock();
			// Each row adds exactly one key/value pair to its own new Lock. A SQL NULL in KEY
			// reads as 0.
			lock.putValue(key, value);
			AutopassEvent.FEATURE_TYPE argFeatureType = null;
			// Only the exact text IMPLICIT_FEATURE maps to implicit. Any other value is treated as
			// explicit.
			if (featureType.equals("IMPLICIT_FEATURE")) {
				argFeatureType = AutopassEvent.FEATURE_TYPE.IMPLICIT_FEATURE;
			} else {
				argFeatureType = AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE;
			}
			// Addresses are looked up separately for each event ID, so there is one extra query
			// per row.
			List<String> inetAddresses = super.getInetAddresses(
					resultSet.getString("EVENT_ID"), getConnection());
			// If RAW_LICENSE_STRING cannot be parsed, the failure is logged and license stays
			// null. The event is still built and added with a null license, so consumers of
			// FloatingEvent must allow for that. Any exception other than InvalidLicenseException
			// ends the whole retrieval.
			try {
				license = new FloatingLicense(resultSet
						.getString("RAW_LICENSE_STRING"));
			} catch (InvalidLicenseException e) {
				String message = MESSAGES.getFormattedMessage("exception.invalid.license", resultSet.getString("RAW_LICENSE_STRING"));
				LOG.error("RetrieveFloatingEvent.constructFloatingEventData(...)", message);
			}
			// The remaining fields are read straight from the current row, so the cursor must not
			// move before this call. FEATURE_ID reads as 0 when it is NULL.
			AutopassEvent floatingEvent = new FloatingEvent(super.getEventType(),
					resultSet.getString("AUTOPASS_GROUP"),
					resultSet.getString("PRODUCT_CODE"), resultSet
							.getString("PRODUCT_VERSION"),
					resultSet
							.getString("PRODUCT_DESCRIPTION"), license,
					resultSet.getInt("FEATURE_ID"),
					resultSet.getString("FEATURE_VERSION"),
					argFeatureType, lock, resultSet.getString("EVENT_ID"),
					resultSet.getLong("EVENT_TIME_MILLIS"));
			floatingEvent.setEventGeneratedSystemInetAdresses(Util
					.getInetAddress(inetAddresses));
			lstAutopassEvents.add(floatingEvent);
		}
		return lstAutopassEvents;
	}
}
