package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.common.util.StringUtils;
import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.LicenseEvent;
import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.license.Lock;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.utility.Util;
import com.hp.autopassj.exception.license.InvalidLicenseException;
import com.hp.autopassj.services.crypto.HPCrypto;
import com.hp.autopassj.services.logger.Logger;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for constructing LICENSE event object from
 * VW_LICENSE_EVENTS view. 
 * 
 */
public class RetrieveLicenseEvent extends AbstractEventRetrieval {

    /** Package name for current class. */
    private static final Package PACKAGE = RetrieveLicenseEvent.class.getPackage();

    /** Name of current class. */
    private static final String CLASS = RetrieveLicenseEvent.class.getName();

    /** Message bundle instance. */
    private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);

    /** Initialize the logger object. */
    private static final Logger LOG = Logger.getLogger(CLASS);

    /**
     * Contains information about Enabling or disabling of crypto.
     */
    private int enableCryptoType = 2;

    /** Symmetric key for the encryption. */
    private String symmetricKey = null;

    /** Public key. */
    private InputStream publicKey = null;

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
     * @param enableCryptoType
     *            Contains information about Enabling or disabling of crypto.
     * @param argSymmetricKey
     *            Symmetric key.
     * @param argPublicKey
     *            Public key.
     */
    public RetrieveLicenseEvent(final LocalDBManager ldbm, final String argDBSchema,
            final Set<Feature> argFeatureSet, final Date argFrom, final Date argTo,
            final EventType eventType, final int enableCryptoType,
            final String argSymmetricKey, final InputStream argPublicKey) {
        super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo, eventType);
        // Every event row comes from VW_LICENSE_EVENTS, so each column named in
        // constructLicenseEventData must exist in this view.
        super.setViewName("VW_LICENSE_EVENTS");
        // The crypto type, symmetric key and public key are kept only for getRawLicenses. There,
        // the key and public key decide which decryptLicense overload is called.
        this.enableCryptoType = enableCryptoType;
        this.symmetricKey = argSymmetricKey;
        this.publicKey = argPublicKey;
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
            final String query = super.prepareViewData(connection);
            stmt = connection.prepareStatement(query);
            resultSet = stmt.executeQuery();
            // The event list, including every per-event license lookup, is complete before the
            // finally block closes the result set, statement and connection.
            return constructLicenseEventData(resultSet);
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
     * Event type LICENSE.
     * @param resultSet ResultSet.
     * @return constructed event object.
     * @throws Exception - Generic Exception.
     */
    private List<AutopassEvent> constructLicenseEventData(final ResultSet resultSet)
            throws Exception {

        final ArrayList<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
        List<String> argInetAddressList = new ArrayList<String>();
        List<License> argLicenseList = new ArrayList<License>();
        // One event per row. An empty result gives an empty list, never null.
        while (resultSet.next()) {
            final String eventID = resultSet.getString("EVENT_ID");
            final String autopassGrp =
                    resultSet.getString("AUTOPASS_GROUP");
            final String productCode =
                    resultSet.getString("PRODUCT_CODE");
            final String productVersion =
                    resultSet.getString("PRODUCT_VERSION");
            final String productDesc =
                    resultSet.getString("PRODUCT_DESCRIPTION");
            final long eventTime = resultSet.getLong("EVENT_TIME_MILLIS");
            final int featureId = resultSet.getInt("FEATURE_ID");
            final String featureVer =
                    resultSet.getString("FEATURE_VERSION");
            final int key = resultSet.getInt("KEY");
            final String value = resultSet.getString("VALUE");

            Lock lock = new Lock();
            // Each row adds exactly one key/value pair to its own new Lock. A SQL NULL in KEY
            // reads as 0.
            lock.putValue(key, value);

            // Licenses are fetched by a separate query for each event ID. Each event gets its own
            // list, which is empty when no license for it decrypts successfully.
            argLicenseList = getRawLicenses(eventID);
            // Addresses are also looked up for each event ID, so every row costs two extra
            // queries.
            argInetAddressList = getInetAddresses(eventID, getConnection());

            AutopassEvent licenseEvent =
                    new LicenseEvent(getEventType(), autopassGrp, productCode, productVersion,
                            productDesc, featureId, featureVer, argLicenseList, lock, eventID,
                            eventTime);
            licenseEvent.setEventGeneratedSystemInetAdresses(Util.getInetAddress(argInetAddressList));
            resultList.add(licenseEvent);
        }
        return resultList;
    }

    /**
     * this method return the list of license by LICENSE_SIGNATURE from LOCAL_DB.
     * 
     * @return the list of License
     * @throws Exception - Generic Exception.
     */
    private final List<License> getRawLicenses(final String eventID) throws Exception {
        final List<License> licenseList = new ArrayList<License>();
        PreparedStatement prepStmt = null;
        ResultSet resultLicenseInfo = null;
        // The IN subquery returns each LICENSE_MAPPER row once, even if its signature appears in
        // several LICENSE_EVENTS rows for this event. An event with no LICENSE_EVENTS rows yields
        // an empty list. The schema name cannot be a bound parameter, so it is concatenated;
        // only the event ID is bound.
        final String dbSchema = getDbschema();
        final String selectStatement = "SELECT * FROM " + dbSchema + ".LICENSE_MAPPER where LICENSE_SIGNATURE in "
                + "(SELECT LICENSE_SIGNATURE FROM " + dbSchema + ". LICENSE_EVENTS WHERE EVENT_ID = ?)";

        final Connection connection = getConnection();
        try {
            prepStmt = connection.prepareStatement(selectStatement);
            prepStmt.setString(1, eventID);
            resultLicenseInfo = prepStmt.executeQuery();
            while (resultLicenseInfo.next()) {

                try {
                    License license = null;
                    // The keyed overload is used when either a symmetric key with non-whitespace
                    // text or a public key is present. A null or whitespace-only key with no
                    // public key falls through to the two-argument overload.
                    if (!(StringUtils.isNullOrWhitespace(this.symmetricKey)) || publicKey != null) {
                        license =
                                HPCrypto.decryptLicense(resultLicenseInfo
                                        .getString("RAW_LICENSE_STRING"),
                                        this.enableCryptoType, this.symmetricKey, publicKey);
                    } else {
                        license =
                                HPCrypto.decryptLicense(resultLicenseInfo
                                        .getString("RAW_LICENSE_STRING"),
                                        this.enableCryptoType);
                    }
                    licenseList.add(license);
                } catch (InvalidLicenseException e) {
                    final String message =
                            MESSAGES.getFormattedMessage("exception.invalid.license",
                                    resultLicenseInfo
                                            .getString(
                                                    "RAW_LICENSE_STRING"));
                    LOG.error("RetrieveFloatingEvent.constructFloatingEventData(...)", message);
                }
            }

        } finally {
            // Each close has its own try, so a failure closing the result set still lets the
            // statement and connection close. Close failures are logged rather than thrown, so
            // they neither replace an exception from the query nor discard the license list.
            if (resultLicenseInfo != null) {
                try {
                    resultLicenseInfo.close();
                } catch (SQLException e) {
                    final String message = MESSAGES.getMessage("exception.while.statement.close");
                    LOG.error("RetrieveLicenseEvent.getRawLicenses(...).finally block", message);
                }
            }

            if (prepStmt != null) {
                try {
                    prepStmt.close();
                } catch (SQLException e) {
                    final String message = MESSAGES.getMessage("exception.while.statement.close");
                    LOG.error("RetrieveLicenseEvent.getRawLicenses(...).finally block", message);
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    final String message = MESSAGES.getMessage("exception.while.statement.close");
                    LOG.error("RetrieveLicenseEvent.getRawLicenses(...).finally block", message);
                }
            }
        }

        return licenseList;
    }

}
