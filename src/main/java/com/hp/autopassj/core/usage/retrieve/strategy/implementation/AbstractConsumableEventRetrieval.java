/*
 * Base class for consumption-style retrievals that adds one shared query: reading the VUD cycle
 * usage rows stored for an event ID. It keeps the crypto type and optional keys passed in. For
 * each row it reads the raw license string through a join to the license mapper, decrypts it into
 * a License, and wraps it with the row's capacity, peak and cycle times. The super constructor
 * passes the common connection, schema, filter and event-type state to AbstractEventRetrieval.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.common.util.StringUtils;
import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.license.VUDLicenseCycleUsageInfo;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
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

public abstract class AbstractConsumableEventRetrieval extends AbstractEventRetrieval
{

    private static final Package PACKAGE = AbstractConsumableEventRetrieval.class.getPackage();
    private static final String CLASS = AbstractConsumableEventRetrieval.class.getName();
    private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
    private static final Logger LOG = Logger.getLogger(CLASS);
    /**
     * These fields are private, so subclasses reach the crypto settings only through
     * getVUDLicenseCycleUsageInfo; the constructor always overwrites the initial values.
     */
    private int enableCryptoType = 2;
    private String m_symmetricKey = null;
    private InputStream m_publicKey = null;

    public AbstractConsumableEventRetrieval(LocalDBManager ldbm, String argDBSchema, Set<Feature> argFeatureSet, Date argFrom, Date argTo, EventType eventType, int enableCryptoType, String argSymmetricKey, InputStream argPublicKey)
    {
        super(ldbm, argDBSchema, argFeatureSet, argFrom, argTo, eventType);
        this.enableCryptoType = enableCryptoType;
        this.m_publicKey = argPublicKey;
        this.m_symmetricKey = argSymmetricKey;
        return;
    }

    /**
     * Retrieves all VUDLicenseCycleUsageInfo stored against specified eventID
     *
     * @see VUDLicenseCycleUsageInfo
     * @param eventID
     * @return List <VUDLicenseCycleUsageInfo>
     * @throws Exception
     */
    protected final List<VUDLicenseCycleUsageInfo> getVUDLicenseCycleUsageInfo(String eventID) throws Exception
    {
        // Starts empty and is returned as is when no row matches the event ID, so callers get an
        // empty list, never null.
        List<VUDLicenseCycleUsageInfo> argVUDLicenseCycleUsageInfoList = new ArrayList<VUDLicenseCycleUsageInfo>();

        // the query template formation
        StringBuilder retrieveVudUsageInfo = new StringBuilder();
        retrieveVudUsageInfo.append("SELECT * FROM ");
        // The schema is concatenated into the SQL text because JDBC parameters bind values, not
        // table qualifiers; only the event ID is bound.
        retrieveVudUsageInfo.append(getDbschema().toString());
        retrieveVudUsageInfo.append(".VUD_LICENSE_CYCLE_USAGE_INFO vudInfo ");
        // RAW_VUD_LICENSE_STRING lives in VUD_LICENSE_MAPPER, joined on the signature as
        // VW_VUD_CYCLE_END joins it.
        retrieveVudUsageInfo.append("LEFT JOIN ").append(getDbschema())
                .append(".VUD_LICENSE_MAPPER vudLicMapper ON vudLicMapper.LICENSE_SIGNATURE = vudInfo.LICENSE_SIGNATURE ");
        // The LEFT JOIN keeps a usage row even when no mapper row shares its signature;
        // RAW_VUD_LICENSE_STRING is then read as null.
        retrieveVudUsageInfo.append(" WHERE vudInfo.EVENT_ID = ?");

        PreparedStatement prepstmt = null;
        Connection localConnection = null;
        ResultSet resultVudInfo = null;

        try
        {
            // This method owns the connection it obtains from the base class and closes it in
            // finally.
            localConnection = getConnection();
            prepstmt = localConnection.prepareStatement(retrieveVudUsageInfo.toString());
            prepstmt.setString(1, eventID);
            resultVudInfo = prepstmt.executeQuery();
            // Each row yields one VUDLicenseCycleUsageInfo, in whatever order the database returns
            // rows, since the query has no ORDER BY.
            while (resultVudInfo.next())
            {
                String rawLicense = resultVudInfo.getString("RAW_VUD_LICENSE_STRING");
                // getLong and getInt return 0 for SQL NULL, so a missing TIME_OF_LAST_CONSUMPTION
                // becomes 0L rather than a null Long.
                Long availCap = resultVudInfo.getLong("AVAILABLE_CAPACITY");
                int peakCon = resultVudInfo.getInt("PEAK_CONSUMPTION");
                Long timeOfLastConsumption = resultVudInfo.getLong("TIME_OF_LAST_CONSUMPTION");
                Long vudCycleStartTime = resultVudInfo.getLong("VUD_CYCLE_START_TIME");
                Long vudCycleEnd = resultVudInfo.getLong("VUD_CYCLE_END_TIME");
                License license = null;
                try
                {
                    // With no symmetric key (null or whitespace) and no public key stream,
                    // decryption runs without keys; if either key is given, both are passed, even
                    // when the other is null or blank.
                    if (StringUtils.isNullOrWhitespace(this.m_symmetricKey) && this.m_publicKey == null)
                    {
                        license = HPCrypto.decryptLicense(rawLicense, enableCryptoType);
                    }
                    else
                    {
                        license = HPCrypto.decryptLicense(rawLicense, enableCryptoType, this.m_symmetricKey, this.m_publicKey);
                    }
                }
                catch (InvalidLicenseException e)
                {
                    // An invalid license is logged with its raw string, and the row is still added
                    // with a null license, so one bad row does not drop the rest; any other
                    // exception leaves the method after finally closes everything.
                    String message = MESSAGES.getFormattedMessage("exception.invalid.license", rawLicense);
                    LOG.error("AbstractConsumableEventRetrieval.getVUDLicenseCycleUsageInfo(...)", message);
                }
                VUDLicenseCycleUsageInfo vudInfo = new VUDLicenseCycleUsageInfo(license, availCap, peakCon, vudCycleStartTime, timeOfLastConsumption,
                        vudCycleEnd);
                argVUDLicenseCycleUsageInfoList.add(vudInfo);
            }
        }
        finally
        {
            // Resources close in reverse order of opening, each in its own try, so a failing close
            // is logged and does not stop the later closes.
            if (resultVudInfo != null)
            {
                try
                {
                    resultVudInfo.close();
                }
                catch (SQLException e)
                {
                    String message = MESSAGES.getMessage("exception.while.statement.close");
                    LOG.error("AbstractEventRetrieval.getVUDLicenseCycleUsageInfo(...).finally block", message);
                }
            }
            if (prepstmt != null)
            {
                try
                {
                    prepstmt.close();
                }
                catch (SQLException e)
                {
                    String message = MESSAGES.getMessage("exception.while.statement.close");
                    LOG.error("AbstractEventRetrieval.getVUDLicenseCycleUsageInfo(...).finally block", message);
                }
            }
            if (localConnection != null)
            {
                try
                {
                    localConnection.close();
                }
                catch (SQLException e)
                {
                    String message = MESSAGES.getMessage("exception.while.statement.close");
                    LOG.error("AbstractEventRetrieval.getVUDLicenseCycleUsageInfo(...).finally block", message);
                }
            }
        }
        return argVUDLicenseCycleUsageInfoList;
    }
}
