/*
 * Creates, on first use, the schema, tables, views and (in bridge mode) the sequence of a local
 * usage-event database reached through JDBC, and hands out connections to it. The constructor
 * opens a connection and runs checkForDBSetup, which passes one DatabaseMetaData and one Statement
 * to every check method. Each check asks the metadata whether its object already exists and issues
 * CREATE only when it does not, so running setup again on a complete database changes nothing.
 * Order matters: schema first, then the sequence, then AUTOPASS_EVENTS, which the other event
 * tables reference by foreign key, and views last because they select from those tables.
 * getConnection and shutdownDB reuse the url and credentials stored when the first connection was
 * opened.
 */
package com.hp.autopassj.core.usage.localdb;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An instance is usable only once its constructor returns, because the whole setup runs inside it.
 * If connecting or any CREATE fails, the SQLException leaves the constructor and no instance is
 * produced.
 */
public class LocalDBManager {

	/**
	 * userName and password are filled by createLocalDBConnection, either from its arguments or,
	 * when the user name argument is null, from the message source. getConnection reads them back
	 * to open later connections.
	 */
	String userName = null;
    String password = null;
    /**
     * Stored by createLocalDBConnection and reused by getConnection, so every connection goes to
     * the same database.
     */
    String url;
    /**
     * Setup takes its metadata and statements from this connection. getConnection overwrites it
     * with a newly opened connection on every call.
     */
    private Connection localDBConnection;
    /**
     * Type filter for every getTables lookup. VIEW lets the same lookup find the VW_ views, and
     * SEQUENCE lets it find AUTOPASS_EVENT_SEQUENCE, not just base tables.
     */
    private static final String[] TABLE_TYPES = { "TABLE", "VIEW", "SEQUENCE" };
    
    /**
     * Used only as the key for looking up this package's message source.
     */
    private static final Package PACKAGE = LocalDBManager.class.getPackage();
	
	/**
	 * Message source for this package.
	 */
	private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
    
    /**
     * Inserted verbatim into every lookup and every CREATE statement, so it must be a valid SQL
     * schema identifier. getTables and getSchemas also receive it as a schema pattern.
     */
    private String dbschema;
    /**
     * When true, setup creates AUTOPASS_EVENT_SEQUENCE and gives AUTOPASS_EVENTS an extra
     * sequence-generated id column. When false, neither exists. The value is fixed at
     * construction.
     */
    private boolean smBridgeDb;
    public boolean isSmBridgeDb() {
		return smBridgeDb;
	}
    /**
     * Sets up the local usage database at a default location.
     * 
     * @param args not used
     * @throws SQLException
     */
    public static void main(String[] args) throws SQLException {
        // Builds the database as HSQLDB files at a fixed path, with an empty password and
        // non-bridge mode. The database is shut down before main returns, so that HSQLDB writes
        // the new tables to its files before the JVM ends.
        String url = "jdbc:hsqldb:file:C:\\Program Files\\HP Software\\AutoPass\\UsageTracking\\usagedb";
       // shutdownDB sends SHUTDOWN over a fresh connection from getConnection, not over the
       // connection the constructor used for setup.
       new LocalDBManager(url, "sa", "","AUTOPASS_USAGE_SCHEMA",false).shutdownDB();
    }



    /**
     * dbschema and smBridgeDb are assigned before connecting because every check method reads
     * them. A null argUserName makes createLocalDBConnection use the message-source defaults and
     * ignore argPassword. Objects created before a failing step are not removed by this code, so a
     * later run resumes, creating only what is still absent.
     */
    public LocalDBManager(String url, String argUserName, String argPassword,String dbschema, boolean smBridgeDb) throws SQLException {
    	this.dbschema=dbschema;
    	this.smBridgeDb=smBridgeDb;
        // The returned connection is not needed here. createLocalDBConnection also stores it in
        // localDBConnection, which checkForDBSetup reads next.
        createLocalDBConnection(url, argUserName, argPassword);
        checkForDBSetup();
    }


    /**
     * This checks for DB setup if not found it creates all the required tables and view/
     * @throws SQLException
     *             throws SqlException
     */
    private void checkForDBSetup() throws SQLException {
        // Taken once and shared, so each existence lookup runs on the same connection that issues
        // the CREATE statements.
        DatabaseMetaData meta = localDBConnection.getMetaData();
        Statement stmt = null;
        try {
            // This one statement serves every table, view and sequence creation. Only the schema
            // check opens a statement of its own.
            stmt = localDBConnection.createStatement();
            // The schema must exist first, because every later CREATE qualifies its object name
            // with dbschema.
            this.checkForAutopassUsageSchema(meta,stmt);
            // The sequence comes before the tables: in bridge mode the AUTOPASS_EVENTS column
            // definition names AUTOPASS_EVENT_SEQUENCE.
            if(isSmBridgeDb()){
            	this.checkForAutoPassEventSequence(meta,stmt);
            }
            // Tables before views, since each view selects from tables created in this step.
            // Reversing the two calls would make view creation fail on a new database.
            createTables(meta,stmt);
            createViews(meta,stmt);
        }
        finally{
            // Closing in finally releases the statement whether setup completed or a CREATE threw
            // part way.
            if(stmt!=null){
                stmt.close();
            }            
            // This only drops the local reference. DatabaseMetaData has no close method, and it
            // holds nothing that needs releasing separately.
            meta = null;
        }

    }

    
    /**
     * @param meta
     * @param stmt
     * @throws SQLException
     * 	throws SqlException
     */
    private void createViews(DatabaseMetaData meta,Statement stmt) throws SQLException {
    	// None of these views selects from another view, only from base tables, so their order
    	// among themselves does not matter. It only matters that createTables has run first.
    	this.checkForFeatureCapacityChangedEventView(meta,stmt);
        this.checkForLicenseEventsView(meta,stmt);
        this.checkForFeatureExpiryEventView(meta,stmt);
        this.checkForFeatureActivationEventView(meta,stmt);
        this.checkForFloatingEventsView(meta,stmt);
        this.checkForCustomEventsView(meta,stmt);
        this.checkForVudCycleEventView(meta,stmt);
        this.checkForConsumableReleaseEventView(meta,stmt);
        this.checkForConsumableConsumptionEventView(meta,stmt);
        this.checkForUsageEventView(meta,stmt);
        this.checkForOverageEventView(meta,stmt);
        this.checkForInsufficientCapacityChangeEventView(meta,stmt);

    }


    /**
     * @param meta
     * @param stmt
     * @throws SQLException
     * 	throws SqlException
     */
    private void createTables(DatabaseMetaData meta,Statement stmt) throws SQLException {

        // AUTOPASS_EVENTS is checked first. Every other table here except LICENSE_MAPPER and
        // VUD_LICENSE_MAPPER has a foreign key to its EVENT_ID. Its check also goes on to
        // EVENT_INET_ADDRESSES and EVENT_LOCKS, so those two exist before anything else.
        this.checkForAutopassEventsTable(meta,stmt);
        this.checkForLicenseEventsTable(meta,stmt);
        this.checkForLicenseMapperTable(meta,stmt);
        this.checkForFeatureCapacityChangedEventsTable(meta,stmt);
        this.checkForFeatureExpiryEventsTable(meta,stmt);
        this.checkForFeatureActivationEventsTable(meta,stmt);        
        // Besides CONSUMED_UNITS, this check creates FEATURE_CAPACITY_MAP, but only on the run
        // where CONSUMED_UNITS itself is new.
        this.checkForConsumedUnitsTable(meta,stmt);
        this.checkForReleasedUnitsTable(meta,stmt);
        this.checkForVUDLicenseCycleUsageInfoTable(meta,stmt);
        this.checkForVUDLicenseMapperTable(meta,stmt);
        // Also reaches CUSTOM_ATTRIBUTE, which has no call of its own in this list.
        this.checkForCustomTable(meta,stmt);
        // Also checks FEATURE_CAPACITY_MAP again. That covers a database where CONSUMED_UNITS
        // already existed but the map table did not.
        this.checkForInsufficientCapacityTable(meta,stmt);
        this.checkForUsageEventTable(meta,stmt);
        this.checkForOverageEventTable(meta, stmt);
        this.checkForLicenseStoreUpdateStopEventTable(meta, stmt);
        this.checkForLicenseStoreUpdateStartEventTable(meta, stmt);
    }

    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates LICENSESTOREUPDATE_START Table
     */
    private void checkForLicenseStoreUpdateStartEventTable(
			DatabaseMetaData meta, Statement stmt) throws SQLException {
        ResultSet mrs = null;
        try {
           
            // Each check method uses the same lookup pattern. The catalog is "PUBLIC", the schema
            // is dbschema, the object has an exact name, and the TABLE_TYPES filter applies. The
            // result set holds one row per matching object.
            mrs = meta.getTables("PUBLIC", dbschema,
                    "LICENSESTOREUPDATE_START", TABLE_TYPES);
            // first() returns true when the lookup returned at least one row, meaning the object
            // exists and no CREATE is needed.
            boolean isLicenseStoreUpdateStartEventTablePresent = mrs.first();
            if (!isLicenseStoreUpdateStartEventTablePresent) {

                // One row per event, since EVENT_ID is the primary key. The row holds a single
                // BIGINT millisecond value in EVENT_STOP_TIME_MILLIS. ON DELETE CASCADE removes
                // the row when its AUTOPASS_EVENTS parent is deleted, and that parent must exist
                // before this row can be inserted.
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "LICENSESTOREUPDATE_START("
                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
                        + "EVENT_STOP_TIME_MILLIS BIGINT NOT NULL, "                        
                        + "CONSTRAINT fk_LICENSESTOREUPDATE_START_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
                        + "ON DELETE CASCADE)");

            }  
        }
        finally{
            // Closing in finally releases the metadata result set even when the CREATE throws.
            // Every check method repeats this pattern.
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

	}


    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates LICENSESTOREUPDATE_STOP Table
     */
	private void checkForLicenseStoreUpdateStopEventTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		  ResultSet mrs = null;
	        try {
	           
	            mrs = meta.getTables("PUBLIC", dbschema,
	                    "LICENSESTOREUPDATE_STOP", TABLE_TYPES);
	            boolean isLicenseStoreUpdateStopEventTablePresent = mrs.first();
	            if (!isLicenseStoreUpdateStopEventTablePresent) {

	                // Same shape as LICENSESTOREUPDATE_START: EVENT_ID is both primary key and
	                // cascading foreign key, and the only data column is EVENT_START_TIME_MILLIS.
	                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
	                        "LICENSESTOREUPDATE_STOP("
	                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
	                        + "EVENT_START_TIME_MILLIS BIGINT NOT NULL, "                        
	                        + "CONSTRAINT fk_LICENSESTOREUPDATE_STOP_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
	                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
	                        + "ON DELETE CASCADE)");

	            }  
	        }
	        finally{
	            if(mrs!=null){
	                mrs.close();
	                mrs=null;
	            }
	        }

		
	}


	/**
	 * Creates CUSTOM_ATTRIBUTE Table if it does not exist
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 *             throws SqlException
	 */
	private void checkForCustomAttributeTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		ResultSet mrs = null;
        try {            
            // Reached only through checkForCustomTable, after CUSTOM_EVENTS has been checked.
            mrs = meta.getTables("PUBLIC", dbschema,
                    "CUSTOM_ATTRIBUTE", TABLE_TYPES);
            boolean isCustomAttributeTablePresent = mrs.first();
            // No primary key, so one event may carry any number of key/value rows, including
            // repeats of the same key. Both key and value are limited to 32 characters. Rows go
            // away with their parent event through the cascade.
            if (!isCustomAttributeTablePresent) {

                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "CUSTOM_ATTRIBUTE("
                        + "EVENT_ID VARCHAR(512)  NOT NULL, "
                        + "CUSTOM_KEY VARCHAR(32) NOT NULL, "
                        + "CUSTOM_VAL VARCHAR(32) NOT NULL, "
                        + "CONSTRAINT fk_CustomAttribute_EventID FOREIGN KEY (EVENT_ID) REFERENCES " + dbschema+"."
                        + "AUTOPASS_EVENTS(EVENT_ID) "
                        + "ON DELETE CASCADE)");

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
		
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates INSUFFICIENT_CAPACITY Table
	 */
	private void checkForInsufficientCapacityTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		ResultSet mrs = null;
        try {            
            // INSUFFICIENT_CAPACITY gets one row per event, holding the requested and available
            // capacity as BIGINT. For example, a request for 10 units with 4 free is stored as
            // REQUESTED_CAPACITY 10 and AVAILABLE_CAPACITY 4.
            mrs = meta.getTables("PUBLIC", dbschema,
                    "INSUFFICIENT_CAPACITY", TABLE_TYPES);
            boolean isInsufficientCapacityTablePresent = mrs.first();
            if (!isInsufficientCapacityTablePresent) {

                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "INSUFFICIENT_CAPACITY("
                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
                        + "REQUESTED_CAPACITY BIGINT NOT NULL, "
                        + "AVAILABLE_CAPACITY BIGINT NOT NULL, "
                        + "CONSTRAINT fk_INSUFFICIENT_CAPACITY_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
                        + "ON DELETE CASCADE)");
            } 
            // FEATURE_CAPACITY_MAP is checked from here whether or not INSUFFICIENT_CAPACITY had
            // to be created.
            this.checkForFeatureCapacityMapTable(meta,stmt);
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
		
	}

	

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates CUSTOM_EVENTS Table
	 */
	private void checkForCustomTable(DatabaseMetaData meta, Statement stmt)
			throws SQLException {
		 ResultSet mrs = null;
	        try {	            
	            // CUSTOM_EVENTS holds one row per event. The columns are caller-supplied
	            // identifiers (CUSTOMER_ID up to 32 characters, USER_ID up to 200), three
	            // 52-character descriptors, and a BIGINT USERCAPACITY. All of them are mandatory.
	            mrs = meta.getTables("PUBLIC", dbschema,
	                    "CUSTOM_EVENTS", TABLE_TYPES);
	            boolean isCustomEventsTablePresent = mrs.first();
	            if (!isCustomEventsTablePresent) {

	                // Table does not exist create it
	                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
	                        "CUSTOM_EVENTS("
	                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
	                        + "CUSTOMER_ID VARCHAR(32) NOT NULL, "
	                        + "USER_ID VARCHAR(200) NOT NULL, "
	                        +"CUSTOMER_EVENT_TYPE VARCHAR(52) NOT NULL, "
	                        +"MODULE  VARCHAR(52) NOT NULL, "
	                        +"ACTIVITY  VARCHAR(52) NOT NULL, "
	                        +"USERCAPACITY  BIGINT NOT NULL, "	                        
	                        + "CONSTRAINT fk_CUSTOM_EVENTS_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
	                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
	                        + "ON DELETE CASCADE)");
	            } 
	            // CUSTOM_ATTRIBUTE has no call in createTables. It is checked from here, after
	            // CUSTOM_EVENTS, whether or not CUSTOM_EVENTS had to be created.
	            this.checkForCustomAttributeTable(meta,stmt);
	        }
	        finally{
	            if(mrs!=null){
	                mrs.close();
	                mrs=null;
	            }
	        }
		
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates USAGE_EVENTS table
	 */
	private void checkForUsageEventTable(DatabaseMetaData meta, Statement stmt)
			throws SQLException {

	        ResultSet mrs = null;
	        try {	            
	            // USAGE_EVENTS holds one row per event with four mandatory BIGINT capacity
	            // figures. VW_USAGE_EVENT exposes all four.
	            mrs = meta.getTables("PUBLIC", dbschema,
	                    "USAGE_EVENTS", TABLE_TYPES);
	            boolean isUsageEventsTablePresent = mrs.first();
	            if (!isUsageEventsTablePresent) {

	                // Table does not exist create it
	                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
	                        "USAGE_EVENTS("
	                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
	                        + "USED_CAPACITY BIGINT NOT NULL, "
	                        +"AVAILABLE_CAPACITY BIGINT NOT NULL, "
	                        +"REQUESTED_CAPACITY BIGINT NOT NULL, "
	                        +"OVERAGE_ALLOWED_CAPACITY BIGINT NOT NULL, "	                       
	                        + "CONSTRAINT fk_USAGE_EVENTS_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
	                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
	                        + "ON DELETE CASCADE)");

	            } 
	        }
	        finally{
	            if(mrs!=null){
	                mrs.close();
	                mrs=null;
	            }
	        }
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates OVERAGE_EVENTS table
	 */
	
	private void checkForOverageEventTable(DatabaseMetaData meta, Statement stmt)
			throws SQLException {
		  ResultSet mrs = null;
	        try {	            
	            // OVERAGE_EVENTS holds one row per event with the overage, requested and
	            // overage-allowed capacity. VW_OVERAGE_EVENT inner-joins this table, so only
	            // events with a row here appear in that view.
	            mrs = meta.getTables("PUBLIC", dbschema,
	                    "OVERAGE_EVENTS", TABLE_TYPES);
	            boolean isOverageEventsTablePresent = mrs.first();
	            if (!isOverageEventsTablePresent) {

	                // Table does not exist create it
	                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
	                        "OVERAGE_EVENTS("
	                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
	                        + "OVERAGE_CAPACITY BIGINT NOT NULL, "
	                        +"REQUESTED_CAPACITY BIGINT NOT NULL, "
	                        +"OVERAGE_ALLOWED_CAPACITY BIGINT NOT NULL, "
	                        + "CONSTRAINT fk_OVERAGE_EVENTS_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
	                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
	                        + "ON DELETE CASCADE)");
	                
	            } 
	        }
	        finally{
	            if(mrs!=null){
	                mrs.close();
	                mrs=null;
	            }
	        }
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates RELEASED_UNITS table
	 */
	private void checkForReleasedUnitsTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		  ResultSet mrs = null;
	        try {            
	            // RELEASED_UNITS holds one row per event: the BIGINT capacity released and a
	            // BIGINT time stored in TIME_OF_CONSUMPTION. VW_CONSUMABLE_RELEASE reads both
	            // columns.
	            mrs = meta.getTables("PUBLIC", dbschema,
	                    "RELEASED_UNITS", TABLE_TYPES);
	            boolean isReleasedUnitsTablePresent = mrs.first();
	            if (!isReleasedUnitsTablePresent) {

	                // Table does not exist create it
	                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
	                        "RELEASED_UNITS("
	                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
	                        + "RELEASED_CAPACITY BIGINT NOT NULL, "
	                        +"TIME_OF_CONSUMPTION BIGINT NOT NULL, "                        
	                        + "CONSTRAINT fk_ReleasedUnit_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
	                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
	                        + "ON DELETE CASCADE)");
	            } 
	        }
	        finally{
	            if(mrs!=null){
	                mrs.close();
	                mrs=null;
	            }
	        }
		
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates VUD_LICENSE_MAPPER table
	 */
	private void checkForVUDLicenseMapperTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC", dbschema,
                    "VUD_LICENSE_MAPPER", TABLE_TYPES);
            boolean isVUDLicenseMapperTablePresent = mrs.first();
            if (!isVUDLicenseMapperTablePresent) {
                // No primary key and no foreign key, so the stored text is independent of any
                // event and the same signature may appear more than once. Raw license text is kept
                // as a CLOB. VW_VUD_CYCLE_END finds it through LICENSE_SIGNATURE.
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "VUD_LICENSE_MAPPER("
                        + "LICENSE_SIGNATURE VARCHAR(512) NOT NULL, "
                        + "RAW_VUD_LICENSE_STRING CLOB)");
            } else {
                // Do nothing - table exists
            }
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
        
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates VUD_LICENSE_CYCLE_USAGE_INFO table
	 */
	private void checkForVUDLicenseCycleUsageInfoTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		  ResultSet mrs = null;
	        try {
	            mrs = meta.getTables("PUBLIC", dbschema,
	                    "VUD_LICENSE_CYCLE_USAGE_INFO", TABLE_TYPES);
	            boolean isVUDLicCycUsgInfoPresent = mrs.first();
	            if (!isVUDLicCycUsgInfoPresent) {
	                // No primary key on EVENT_ID, so an event may have several cycle rows.
	                // PEAK_CONSUMPTION is INTEGER, so it has a 32-bit range, while the capacity
	                // and the three time columns are BIGINT. LICENSE_SIGNATURE links a row to
	                // VUD_LICENSE_MAPPER by value only; there is no constraint.
	                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
	                        "VUD_LICENSE_CYCLE_USAGE_INFO("
	                        + "EVENT_ID VARCHAR(512) NOT NULL, "
	                        + "LICENSE_SIGNATURE VARCHAR(512) NOT NULL,"
	                        + "AVAILABLE_CAPACITY BIGINT NOT NULL, "
	                        + "PEAK_CONSUMPTION INTEGER NOT NULL, "
	                        + "TIME_OF_LAST_CONSUMPTION BIGINT NOT NULL, "
	                        + "VUD_CYCLE_START_TIME BIGINT NOT NULL, "
	                        + "VUD_CYCLE_END_TIME BIGINT NOT NULL, "
	                        + "CONSTRAINT fk_VUDCycleEndEvent_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
	                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
	                        + "ON DELETE CASCADE) ");
	            } else {
	                // Do nothing - table exists
	            }
	        }
	        finally{
	            if(mrs!=null){
	                mrs.close();
	                mrs=null;
	            }
	        }
			
			
		
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates CONSUMED_UNITS table
	 */
	private void checkForConsumedUnitsTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		 ResultSet mrs = null;
        try {
            
            // CONSUMED_UNITS holds one row per event: the consumed capacity and the time of
            // consumption, both BIGINT and mandatory.
            mrs = meta.getTables("PUBLIC", dbschema,
                    "CONSUMED_UNITS", TABLE_TYPES);
            boolean isConsumedUnitsTablePresent = mrs.first();
            if (!isConsumedUnitsTablePresent) {

                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "CONSUMED_UNITS("
                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
                        + "CONSUMED_CAPACITY BIGINT NOT NULL, "
                        + "TIME_OF_CONSUMPTION BIGINT NOT NULL, "
                        + "CONSTRAINT fk_ConsumedUnit_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
                        + "ON DELETE CASCADE)");
                // Runs only when CONSUMED_UNITS was created in this same call. On a database that
                // already has CONSUMED_UNITS, FEATURE_CAPACITY_MAP is still checked later from
                // checkForInsufficientCapacityTable.
                this.checkForFeatureCapacityMapTable(meta,stmt);

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
		
		
	}


	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates FEATURE_CAPACITY_MAP Table
	 */
	private void checkForFeatureCapacityMapTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		 ResultSet mrs = null;
        try {            
            mrs = meta.getTables("PUBLIC", dbschema,
                    "FEATURE_CAPACITY_MAP", TABLE_TYPES);
            boolean isFeatureCapacityMapTablePresent = mrs.first();
            // No primary key, so one event can map to several feature/version/capacity rows.
            // Called from two places; the existence check makes the second call a no-op.
            if (!isFeatureCapacityMapTablePresent) {

                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "FEATURE_CAPACITY_MAP("
                        + "EVENT_ID VARCHAR(512)  NOT NULL, "
                        + "FEATURE_ID INTEGER NOT NULL, "
                        + "FEATURE_VERSION VARCHAR(32) NOT NULL, "
                        + "CAPACITY BIGINT NOT NULL, "
                        + "CONSTRAINT fk_FeatureCapacityMap_EventID FOREIGN KEY (EVENT_ID) REFERENCES " + dbschema+"."
                        + "AUTOPASS_EVENTS(EVENT_ID) "
                        + "ON DELETE CASCADE)");

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
		
		
		
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates FEATURE_ACTIVATION_EVENTS Table
	 */
	private void checkForFeatureActivationEventsTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		  ResultSet mrs = null;
	        try {            
	            mrs = meta.getTables("PUBLIC", dbschema,
	                    "FEATURE_ACTIVATION_EVENTS", TABLE_TYPES);
	            boolean isFeatureActivationEventsTablePresent = mrs.first();
	            // FEATURE_ACTIVATION_EVENTS holds one row per event, naming the activated feature
	            // by INTEGER id and a version of up to 32 characters. This is separate from the
	            // nullable FEATURE_ID and FEATURE_VERSION on AUTOPASS_EVENTS.
	            if (!isFeatureActivationEventsTablePresent) {

	                // Table does not exist create it
	                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
	                        "FEATURE_ACTIVATION_EVENTS("
	                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
	                        + "ACTIVATED_FEATURE_ID INTEGER NOT NULL, "
	                        + "ACTIVATED_FEATURE_VERSION VARCHAR(32) NOT NULL, "
	                        + "CONSTRAINT fk_FeatureActivationEvent_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
	                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
	                        + "ON DELETE CASCADE)");

	            }
	        }
	        finally{
	            if(mrs!=null){
	                mrs.close();
	                mrs=null;
	            }
	        }
		
		
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates FEATURE_EXPIRY_EVENTS Table
	 */
	private void checkForFeatureExpiryEventsTable(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		  ResultSet mrs = null;
	        try {
	           
	            mrs = meta.getTables("PUBLIC", dbschema,
	                    "FEATURE_EXPIRY_EVENTS", TABLE_TYPES);
	            boolean isFeatureExpiryEventsTablePresent = mrs.first();
	            // FEATURE_EXPIRY_EVENTS has the same shape as the activation table, for expired
	            // features. VW_FEATURE_EXPIRY joins it but selects none of its columns.
	            if (!isFeatureExpiryEventsTablePresent) {

	                // Table does not exist create it
	                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
	                        "FEATURE_EXPIRY_EVENTS("
	                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
	                        + "EXPIRED_FEATURE_ID INTEGER NOT NULL, "
	                        + "EXPIRED_FEATURE_VERSION VARCHAR(32) NOT NULL, "
	                        + "CONSTRAINT fk_FeatureExpiryEvent_EventID FOREIGN KEY (EVENT_ID) REFERENCES "
	                        + dbschema + "." + "AUTOPASS_EVENTS(EVENT_ID) "
	                        + "ON DELETE CASCADE)");

	            } 
	        }
	        finally{
	            if(mrs!=null){
	                mrs.close();
	                mrs=null;
	            }
	        }
		
		
	}

	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates LICENSE_EVENTS Table
	 */
	private void checkForLicenseEventsTable(DatabaseMetaData meta, Statement stmt)
			throws SQLException {
		ResultSet mrs = null;
        try {
           
            mrs = meta.getTables("PUBLIC", dbschema,
                    "LICENSE_EVENTS", TABLE_TYPES);
            boolean isLicenseEventsTablePresent = mrs.first();
            // No primary key, so an event may be linked to more than one license signature. The
            // floating, usage and overage views then return one row per link.
            if (!isLicenseEventsTablePresent) {

                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "LICENSE_EVENTS("
                        + "EVENT_ID VARCHAR(512) NOT NULL, "
                        + "LICENSE_SIGNATURE VARCHAR(512) NOT NULL, "
                        + "CONSTRAINT fk_LicEvent_EventID FOREIGN KEY (EVENT_ID) REFERENCES " + dbschema + "."
                        + "AUTOPASS_EVENTS(EVENT_ID) "
                        + "ON DELETE CASCADE)");

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
		
	}
    
	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates LICENSE_MAPPER Table
	 */
    private void checkForLicenseMapperTable(DatabaseMetaData meta, Statement stmt)
			throws SQLException {
    	ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC", dbschema,
                    "LICENSE_MAPPER", TABLE_TYPES);
            // LICENSE_MAPPER holds signature-to-raw-license rows with no key constraints. The
            // floating, usage and overage views reach it only through
            // LICENSE_EVENTS.LICENSE_SIGNATURE.
            boolean isLicenseMapperTablePresent = mrs.first();
            if (!isLicenseMapperTablePresent) {
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "LICENSE_MAPPER("
                        + "LICENSE_SIGNATURE VARCHAR(512) NOT NULL, "
                        + "RAW_LICENSE_STRING CLOB)");
            } else {
                // Do nothing - table exists
            }
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

	}


	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates AUTOPASS_EVENTS Table
	 */
    private void checkForAutopassEventsTable(DatabaseMetaData meta,Statement stmt)
            throws SQLException {
    	ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC", dbschema,
                    "AUTOPASS_EVENTS", TABLE_TYPES);
            boolean isAutopassEventsTablePresent = mrs.first();
            // EVENT_ID is the primary key that every dependent table references. The FEATURE_
            // columns are nullable, so events without a feature can be stored. In bridge mode, an
            // extra first column takes its value from AUTOPASS_EVENT_SEQUENCE when an insert gives
            // none.
            if (!isAutopassEventsTablePresent) {
                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "AUTOPASS_EVENTS("
                        + ((isSmBridgeDb())?
                                ("AUTOPASS_EVENT_SEQUENCE_ID bigint GENERATED BY DEFAULT AS SEQUENCE AUTOPASS_EVENT_SEQUENCE NOT NULL,"):
                            "")
                        + "AUTOPASS_GROUP VARCHAR(256) NOT NULL, "
                        + "PRODUCT_CODE VARCHAR(256) NOT NULL, "
                        + "PRODUCT_VERSION VARCHAR(16) NOT NULL, "
                        + "PRODUCT_DESCRIPTION VARCHAR(1024) NOT NULL, "
                        + "EVENT_TIME_MILLIS BIGINT NOT NULL, "
                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
                        + "EVENT_TYPE VARCHAR(256) NOT NULL, "
                        + "FEATURE_ID INTEGER, "
                        + "FEATURE_VERSION VARCHAR(32), "
                        + "FEATURE_TYPE VARCHAR(256)" 
                        + ")");
            }
            // Called whether or not AUTOPASS_EVENTS was just created, so a database missing only
            // the later tables still gets them.
            checkForEventInetAddressesTable(meta, stmt);
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }


	/**
	 * @param meta 
	 * @param stmt
	 * @throws SQLException
	 * Creates EVENT_INET_ADDRESSES Table
	 */
    private void checkForEventInetAddressesTable(DatabaseMetaData meta,Statement stmt)
            throws SQLException {
    	ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC", dbschema,
                    "EVENT_INET_ADDRESSES", TABLE_TYPES);
            boolean isEventInetAddressesTablePresent = mrs.first();
            // No primary key, so an event may record several addresses. INET_ADDRESS is nullable
            // and limited to 1024 characters.
            if (!isEventInetAddressesTablePresent) {
                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "EVENT_INET_ADDRESSES("
                        + "EVENT_ID VARCHAR(512) NOT NULL, "
                        + "INET_ADDRESS VARCHAR(1024), "
                        + "CONSTRAINT fk_Inet_EventID FOREIGN KEY (EVENT_ID) REFERENCES " + dbschema + "."
                        + "AUTOPASS_EVENTS(EVENT_ID) "
                        + "ON DELETE CASCADE)");
                }
            // EVENT_LOCKS is checked from this chain, so it exists before any view is built; every
            // view left-joins it.
            checkForEventLocksTable(meta, stmt);
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }
    
    /**
     * @param meta 
     * @param stmt
	 * @throws SQLException
	 * Creates EVENT_LOCKS Table
	 */
    private void checkForEventLocksTable(DatabaseMetaData meta,Statement stmt)
            throws SQLException {
    	ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC", dbschema,
                    "EVENT_LOCKS", TABLE_TYPES);
            boolean isEventLocksTablePresent = mrs.first();
            // KEY and VALUE are nullable and there is no primary key. An event with two lock rows
            // therefore appears twice in each view that joins it, and an event with none appears
            // once with NULL KEY and VALUE.
            if (!isEventLocksTablePresent) {
                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "EVENT_LOCKS("
                        + "EVENT_ID VARCHAR(512) NOT NULL, "
                        + "KEY INTEGER, "
                        + "VALUE VARCHAR(512), "
                        + "CONSTRAINT fk_Lock_EventID FOREIGN KEY (EVENT_ID) REFERENCES " + dbschema + "."
                        + "AUTOPASS_EVENTS(EVENT_ID) "
                        + "ON DELETE CASCADE)");
            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

    }
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Checks if the configured schema exists, if not creates it
     */
    private void checkForAutopassUsageSchema(DatabaseMetaData meta,Statement stmt) throws SQLException {
        ResultSet mrs = null;
        try {
            // The two-argument getSchemas form filters by catalog and schema pattern. An empty
            // result means the schema is absent.
            mrs = meta.getSchemas("PUBLIC",dbschema);
            boolean isSchemaPresent = mrs.first();                
            if (!isSchemaPresent) {
                // This reassigns only the local parameter. checkForDBSetup keeps its own
                // statement, which the later checks go on using.
                stmt = localDBConnection.createStatement();
                stmt.executeUpdate("CREATE SCHEMA "+ dbschema + "");
                // This statement was created here, so it is closed here; the caller's stays open.
                stmt.close();

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }

    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates FEATURE_CAPACITY_CHANGED_EVENTS Table
     */
    private void checkForFeatureCapacityChangedEventsTable(DatabaseMetaData meta,Statement stmt)
            throws SQLException {
    	ResultSet mrs = null;
        try {            
            // FEATURE_CAPACITY_CHANGED_EVENTS holds one row per event: the feature id and version
            // plus two BIGINT capacities, ACTUAL_CAPACITY and CURRENT_CAPACITY.
            mrs = meta.getTables("PUBLIC", dbschema,
                    "FEATURE_CAPACITY_CHANGED_EVENTS", TABLE_TYPES);
            boolean isFeatureCapacityChangedEventsTablePresent = mrs.first();
            if (!isFeatureCapacityChangedEventsTablePresent) {

                // Table does not exist create it
                stmt.executeUpdate("CREATE TABLE " +dbschema+ "."+
                        "FEATURE_CAPACITY_CHANGED_EVENTS("
                        + "EVENT_ID VARCHAR(512) PRIMARY KEY NOT NULL, "
                        + "FEATURE_ID INTEGER NOT NULL, "
                        + "FEATURE_VERSION VARCHAR(32) NOT NULL, "
                        + "ACTUAL_CAPACITY BIGINT NOT NULL, "
                        + "CURRENT_CAPACITY BIGINT NOT NULL, "
                        + "CONSTRAINT fk_FCCEvent_EventID FOREIGN KEY (EVENT_ID) REFERENCES " + dbschema
                        + "." + "AUTOPASS_EVENTS(EVENT_ID) " + "ON DELETE CASCADE)");

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

    }

    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_FEATURE_CAPACITY_CHANGED_EVENTS View
     */
    private void checkForFeatureCapacityChangedEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {
    	ResultSet mrs = null;
        try {
            
            mrs = meta.getTables("PUBLIC",
                    dbschema, "VW_FEATURE_CAPACITY_CHANGED_EVENTS",TABLE_TYPES);
            boolean isFeatureCapacityChangedEventViewPresent = mrs.first();
            if (!isFeatureCapacityChangedEventViewPresent) {

                
                // The inner join shows only events that have a capacity-changed row. The detail
                // FEATURE_ID and FEATURE_VERSION are aliased fea_Id and fea_Version so they do not
                // clash with the AUTOPASS_EVENTS columns of the same names. WITH CHECK OPTION
                // rejects changes made through the view that would leave a row outside it.
                stmt.executeUpdate("CREATE VIEW " +dbschema+ "."+
                        "VW_FEATURE_CAPACITY_CHANGED_EVENTS AS " 
                        + "SELECT auEvents.AUTOPASS_GROUP, auEvents.PRODUCT_CODE, auEvents.PRODUCT_VERSION, auEvents.PRODUCT_DESCRIPTION, "
                        + "auEvents.EVENT_TIME_MILLIS, auEvents.EVENT_ID, auEvents.EVENT_TYPE, auEvents.FEATURE_ID, auEvents.FEATURE_VERSION, "	
                        + "auEvents.FEATURE_TYPE, feaCapEvents.FEATURE_ID fea_Id, feaCapEvents.FEATURE_VERSION fea_Version, " 
                        + "feaCapEvents.ACTUAL_CAPACITY, feaCapEvents.CURRENT_CAPACITY, lock.KEY, lock.VALUE "
                        + "FROM " +dbschema+ "." + "AUTOPASS_EVENTS auEvents JOIN "+dbschema+ "."
                        + "FEATURE_CAPACITY_CHANGED_EVENTS feaCapEvents ON auEvents.EVENT_ID = feaCapEvents.EVENT_ID "
                        + "LEFT JOIN "+dbschema
                        + ".EVENT_LOCKS lock ON lock.EVENT_ID =  auEvents.EVENT_ID WITH CHECK OPTION");

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }

    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_FLOATING_EVENTS View
     */
    private void checkForFloatingEventsView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {
    	ResultSet mrs = null;
        StringBuffer createFloatingEventView = null;
        try {       
            mrs = meta.getTables("PUBLIC",
                    dbschema, "VW_FLOATING_EVENTS", TABLE_TYPES);
            boolean isFloatingEventsViewPresent = mrs.first();
            if (!isFloatingEventsViewPresent) {                
                // Built in a buffer only to keep the long statement readable. It is executed once,
                // after the last append.
                createFloatingEventView = new StringBuffer();
                createFloatingEventView.append("CREATE VIEW " + dbschema + "."
                        + "VW_FLOATING_EVENTS AS ");
                createFloatingEventView.append("SELECT auEvents.AUTOPASS_GROUP, auEvents.PRODUCT_CODE, auEvents.PRODUCT_VERSION, auEvents.PRODUCT_DESCRIPTION, "
                        + "auEvents.EVENT_TIME_MILLIS, auEvents.EVENT_ID, auEvents.EVENT_TYPE, auEvents.FEATURE_ID, auEvents.FEATURE_VERSION, "
                        + "auEvents.FEATURE_TYPE, licMapper.RAW_LICENSE_STRING, ");
                createFloatingEventView.append("lock.KEY, lock.VALUE ");
                // Both license joins are inner, so an event appears only if it has a
                // LICENSE_EVENTS row and its signature is present in LICENSE_MAPPER. Of all the
                // events, only the nine floating and commuter types listed below are shown.
                createFloatingEventView.append("FROM " + dbschema
                        + ".AUTOPASS_EVENTS auEvents JOIN "
                        + dbschema
                        + ".LICENSE_EVENTS licEvents ON auEvents.EVENT_ID = licEvents.EVENT_ID "
                        + "JOIN " + dbschema + ".LICENSE_MAPPER licMapper "
                        + "ON licMapper.LICENSE_SIGNATURE = licEvents.LICENSE_SIGNATURE "
                        + "LEFT JOIN "+dbschema
                        + ".EVENT_LOCKS lock ON lock.EVENT_ID =  auEvents.EVENT_ID "
                        + "WHERE  auEvents.EVENT_TYPE IN ('FLOATING_CHECKOUT','FLOATING_CHECKIN','FLOATING_RENEW','FLOATING_REVOKE','COMMUTER_CHECKOUT', 'COMMUTER_CHECKIN','COMMUTER_RENEW', 'REMOTE_COMMUTER_CHECKOUT','REMOTE_COMMUTER_CHECKIN') WITH CHECK OPTION");
            
                stmt.executeUpdate(createFloatingEventView.toString());  
            }
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }        
    }
    
    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_CUSTOM_EVENTS_DATA View
     */
    private void checkForCustomEventsView(DatabaseMetaData meta,Statement stmt)
            throws SQLException { 
        ResultSet mrs = null;
        StringBuffer createCustomEventView = null;
        try {            
            mrs = meta.getTables("PUBLIC",
                    dbschema, "VW_CUSTOM_EVENTS_DATA",TABLE_TYPES);
            boolean isCustomEventsViewPresent = mrs.first();
            if (!isCustomEventsViewPresent) {                 
                createCustomEventView=new StringBuffer();
           
                // Only CUSTOM events with a CUSTOM_EVENTS row appear, because the join to
                // CUSTOM_EVENTS is inner. CUSTOM_ATTRIBUTE rows are not part of this view.
                createCustomEventView.append("CREATE VIEW " +dbschema+ "."+"VW_CUSTOM_EVENTS_DATA AS ");
                createCustomEventView.append("SELECT auEvents.AUTOPASS_GROUP, auEvents.PRODUCT_CODE, auEvents.PRODUCT_VERSION, auEvents.PRODUCT_DESCRIPTION, auEvents.EVENT_TIME_MILLIS,"
                        +" auEvents.EVENT_ID, auEvents.EVENT_TYPE, auEvents.FEATURE_ID, auEvents.FEATURE_VERSION, auEvents.FEATURE_TYPE,"
                        +" custEvents.CUSTOMER_ID, custEvents.USER_ID, custEvents.CUSTOMER_EVENT_TYPE , custEvents.MODULE , custEvents.ACTIVITY, custEvents.USERCAPACITY,");
                createCustomEventView.append("lock.KEY, lock.VALUE ");
                createCustomEventView.append( "FROM " +dbschema+ "."+ "AUTOPASS_EVENTS auEvents JOIN " +dbschema+ "."
                        +"CUSTOM_EVENTS custEvents ON auEvents.EVENT_ID = custEvents.EVENT_ID "
                        +"LEFT JOIN "+dbschema+ ""
                        +".EVENT_LOCKS lock ON lock.EVENT_ID =  auEvents.EVENT_ID "
                        +"WHERE  auEvents.EVENT_TYPE = "+"'CUSTOM'" + " WITH CHECK OPTION");
                
                stmt.executeUpdate(createCustomEventView.toString());                
                
            }
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }

    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_LICENSE_EVENTS View
     */
    private void checkForLicenseEventsView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {        
        ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC", dbschema,
                    "VW_LICENSE_EVENTS",TABLE_TYPES);
            boolean isLicenseEventsViewPresent = mrs.first();
            if (!isLicenseEventsViewPresent) {
                // There is no detail table here: the view is AUTOPASS_EVENTS plus locks, filtered
                // to the five license event types. Because the locks join is a left join, an event
                // with no lock still appears once.
                stmt.executeUpdate("CREATE VIEW "+ dbschema +"."+"VW_LICENSE_EVENTS AS "
                        +"SELECT auEvents.AUTOPASS_GROUP, auEvents.PRODUCT_CODE, auEvents.PRODUCT_VERSION, auEvents.PRODUCT_DESCRIPTION, "
                        + "auEvents.EVENT_TIME_MILLIS, auEvents.EVENT_ID, auEvents.EVENT_TYPE, auEvents.FEATURE_ID, auEvents.FEATURE_VERSION, auEvents.FEATURE_TYPE, "
                        + "lock.KEY,lock.VALUE "
                        + "FROM " + dbschema + "."
                        + "AUTOPASS_EVENTS auEvents "
                        + "LEFT JOIN "+dbschema
                        + ".EVENT_LOCKS lock ON lock.EVENT_ID =  auEvents.EVENT_ID "
                        + "WHERE auEvents.EVENT_TYPE IN "
                        + "('LICENSE_ADDED','LICENSE_DELETED','LICENSE_ABOUT_TO_EXPIRE','LICENSE_EXPIRY', 'LICENSE_JUST_EXPIRED') " + 
                         "WITH CHECK OPTION");

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }

    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_FEATURE_EXPIRY View
     */
    private void checkForFeatureExpiryEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {
        ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC", dbschema,
                    "VW_FEATURE_EXPIRY",TABLE_TYPES);
            boolean isFeatureExpiryViewPresent = mrs.first();
            if (!isFeatureExpiryViewPresent) {
                // The inner join to FEATURE_EXPIRY_EVENTS limits rows to events that have an
                // expiry row, but only AUTOPASS_EVENTS and lock columns are selected. The expired
                // feature id and version are not exposed.
                stmt.executeUpdate("CREATE VIEW "+ dbschema +"."+"VW_FEATURE_EXPIRY AS "
                        +"SELECT auEvents.AUTOPASS_GROUP, auEvents.PRODUCT_CODE, auEvents.PRODUCT_VERSION, auEvents.PRODUCT_DESCRIPTION, "
                        + "auEvents.EVENT_TIME_MILLIS, auEvents.EVENT_ID, auEvents.EVENT_TYPE, auEvents.FEATURE_ID, auEvents.FEATURE_VERSION, auEvents.FEATURE_TYPE, "
                        + "lock.KEY,lock.VALUE " 
                        + "FROM " + dbschema + "." + "AUTOPASS_EVENTS auEvents "
                        + "JOIN " + dbschema + "." + "FEATURE_EXPIRY_EVENTS expEvents "                        
                        + "ON auEvents.EVENT_ID = expEvents.EVENT_ID  "
                        + "LEFT JOIN "+dbschema
                        + ".EVENT_LOCKS lock ON lock.EVENT_ID =  auEvents.EVENT_ID "
                        + "WITH CHECK OPTION");

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }
    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_FEATURE_ACTIVATION View
     */
    private void checkForFeatureActivationEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {  
        ResultSet mrs = null;
        try {
            
            mrs = meta.getTables("PUBLIC", dbschema,
                    "VW_FEATURE_ACTIVATION",TABLE_TYPES);
            boolean isFeatureActivationViewPresent = mrs.first();
            if (!isFeatureActivationViewPresent) {
                // Like the expiry view, but it also selects ACTIVATED_FEATURE_ID and
                // ACTIVATED_FEATURE_VERSION. Rows are limited by the inner join, not by event
                // type.
                stmt.executeUpdate("CREATE VIEW "+ dbschema +"."+"VW_FEATURE_ACTIVATION AS "
                        +"SELECT auEvents.AUTOPASS_GROUP, auEvents.PRODUCT_CODE, auEvents.PRODUCT_VERSION, auEvents.PRODUCT_DESCRIPTION, "
                        + "auEvents.EVENT_TIME_MILLIS, auEvents.EVENT_ID, auEvents.EVENT_TYPE, auEvents.FEATURE_ID, auEvents.FEATURE_VERSION,  " 
                        + "auEvents.FEATURE_TYPE, actEvents.ACTIVATED_FEATURE_ID,actEvents.ACTIVATED_FEATURE_VERSION, "
                        + "lock.KEY,lock.VALUE " 
                        + "FROM " + dbschema + "." + "AUTOPASS_EVENTS auEvents "
                        + "JOIN " + dbschema + "." + "FEATURE_ACTIVATION_EVENTS actEvents " 
                        + "ON auEvents.EVENT_ID = actEvents.EVENT_ID  "
                        + "LEFT JOIN "+dbschema
                        + ".EVENT_LOCKS lock ON lock.EVENT_ID =  auEvents.EVENT_ID "
                        + "WITH CHECK OPTION");

            } 
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }

    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_CONSUMABLE_CONSUMPTION View
     */
    private void checkForConsumableConsumptionEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {        
        ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC", dbschema,
                    "VW_CONSUMABLE_CONSUMPTION",TABLE_TYPES);
            boolean isConsumableConsumptionViewPresent = mrs.first();
            if (!isConsumableConsumptionViewPresent) {
                // Both joins are left joins, so an event of one of the three consumption types
                // with no CONSUMED_UNITS row still appears, with NULL CONSUMED_CAPACITY and
                // TIME_OF_CONSUMPTION. The filter is on EVENT_TYPE alone.
                stmt.executeUpdate("CREATE VIEW "
                        + dbschema
                        + "."+"VW_CONSUMABLE_CONSUMPTION AS "
                        + "SELECT auEvents.AUTOPASS_GROUP,"
                        +"auEvents.PRODUCT_CODE,"
                        +"auEvents.PRODUCT_VERSION,"
                        +"auEvents.PRODUCT_DESCRIPTION,"
                        + "auEvents.EVENT_TIME_MILLIS,"
                        + "auEvents.EVENT_ID,"
                        + "auEvents.EVENT_TYPE ,"
                        +"auEvents.FEATURE_ID,"
                        +"auEvents.FEATURE_VERSION,"
                        +"auEvents.FEATURE_TYPE,"
                        + "coUnits.CONSUMED_CAPACITY,"
                        +"coUnits.TIME_OF_CONSUMPTION,"
                        + "evLocks.KEY,evLocks.VALUE"
                        +" FROM " + dbschema
                        + "."+"AUTOPASS_EVENTS auEvents "
                        + "LEFT JOIN "
                        + dbschema
                        + "."+"EVENT_LOCKS evLocks ON auEvents.EVENT_ID=evLocks.EVENT_ID "
                        + "LEFT JOIN "
                        + dbschema
                        + "."+"CONSUMED_UNITS coUnits ON auEvents.EVENT_ID=coUnits.EVENT_ID "
                        + "WHERE auEvents.EVENT_TYPE IN "                        
                        +"("
                        + "'VUD_CONSUMPTION',"
                        +"'CONSUMABLE_CONSUMPTION',"
                        + "'TRACKER_CONSUMPTION'"
                        +")");
            }
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }
    }
    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_CONSUMABLE_RELEASE View
     */
    private void checkForConsumableReleaseEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {        
        
        ResultSet mrs = null;
        try {
            mrs = meta.getTables("PUBLIC",
                    dbschema, "VW_CONSUMABLE_RELEASE",TABLE_TYPES);
            boolean isConsumableReleaseViewPresent = mrs.first();
            if (!isConsumableReleaseViewPresent) {               

                // Mirrors the consumption view for the three release types. The left join to
                // RELEASED_UNITS yields NULL capacity and time for release events without a detail
                // row.
                stmt.executeUpdate("CREATE VIEW "
                        + dbschema
                        + "."+"VW_CONSUMABLE_RELEASE AS "
                        + "SELECT auEvents.AUTOPASS_GROUP,"
                        +"auEvents.PRODUCT_CODE,"
                        +"auEvents.PRODUCT_VERSION,"
                        +"auEvents.PRODUCT_DESCRIPTION,"
                        + "auEvents.EVENT_TIME_MILLIS,"
                        + "auEvents.EVENT_ID,"
                        + "auEvents.EVENT_TYPE,"
                        +"auEvents.FEATURE_ID,"
                        +"auEvents.FEATURE_VERSION,"
                        +"auEvents.FEATURE_TYPE,"
                        + "reUnits.RELEASED_CAPACITY,"
                        + "reUnits.TIME_OF_CONSUMPTION,"
                        +"evLocks.KEY,evLocks.VALUE"
                        +" FROM " + dbschema
                        + "."+"AUTOPASS_EVENTS auEvents "
                        + "LEFT JOIN "
                        + dbschema
                        + "."+"EVENT_LOCKS evLocks ON evLocks.EVENT_ID=auEvents.EVENT_ID "
                        + "LEFT JOIN "
                        + dbschema
                        + "."+"RELEASED_UNITS reUnits ON reUnits.EVENT_ID=auEvents.EVENT_ID"
                        + " WHERE auEvents.EVENT_TYPE IN"
                        +"("                        
                        +"'VUD_RELEASE',"
                        +"'TRACKER_RELEASE',"
                        + "'CONSUMABLE_RELEASE'"
                        +")");
            }

        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

    }
    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_VUD_CYCLE_END View
     */
    private void checkForVudCycleEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {        
        
        ResultSet mrs = null;
        try {

            mrs = meta.getTables("PUBLIC", dbschema,
                    "VW_VUD_CYCLE_END",TABLE_TYPES);
            boolean isVudCycleEndViewPresent = mrs.first();
            if (!isVudCycleEndViewPresent) {

                
                // The license text is reached through the cycle row's signature. An event with no
                // VUD_LICENSE_CYCLE_USAGE_INFO row therefore gets NULL in both the cycle columns
                // and RAW_VUD_LICENSE_STRING. With two cycle rows and two lock rows, one event
                // yields four view rows.
                stmt.executeUpdate("CREATE VIEW "+ dbschema +"."+"VW_VUD_CYCLE_END AS "
                        + "SELECT auEvents.AUTOPASS_GROUP,auEvents.PRODUCT_CODE,"
                        + "auEvents.PRODUCT_VERSION,auEvents.PRODUCT_DESCRIPTION,"
                        + "auEvents.EVENT_ID,auEvents.EVENT_TYPE,auEvents.EVENT_TIME_MILLIS,"
                        + "auEvents.FEATURE_ID,auEvents.FEATURE_VERSION,auEvents.FEATURE_TYPE,"
                       + "lock.KEY,lock.VALUE,vudLicMapper.RAW_VUD_LICENSE_STRING," 
                       +"vudCycleInfo.AVAILABLE_CAPACITY,vudCycleInfo.PEAK_CONSUMPTION,"
                        +"vudCycleInfo.TIME_OF_LAST_CONSUMPTION,vudCycleInfo.VUD_CYCLE_START_TIME,"
                        +"vudCycleInfo.VUD_CYCLE_END_TIME"
                        + " FROM " + dbschema
                        + "."+"AUTOPASS_EVENTS auEvents "
                        + "LEFT JOIN "
                        + dbschema
                        + ".EVENT_LOCKS lock ON lock.EVENT_ID =  auEvents.EVENT_ID "
                        + "LEFT JOIN "
                        + dbschema
                        + "."+"VUD_LICENSE_CYCLE_USAGE_INFO vudCycleInfo "
                        + "ON vudCycleInfo.EVENT_ID = auEvents.EVENT_ID "
                        + "LEFT JOIN " + dbschema
                        + "."+"VUD_LICENSE_MAPPER vudLicMapper ON vudLicMapper.LICENSE_SIGNATURE = vudCycleInfo.LICENSE_SIGNATURE "
                        + "WHERE auEvents.EVENT_TYPE IN ( "                        
                        +"'VUD_CYCLE_END',"
                        +"'VUD_PEAK_CONSUMPTION'" + ")");

            } 

        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

    }
    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_USAGE_EVENT View
     */
    private void checkForUsageEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {        
        
        ResultSet mrs = null;
        try {
        	mrs = meta.getTables("PUBLIC", dbschema,
        			"VW_USAGE_EVENT",TABLE_TYPES);
        	boolean isUsageEventViewPresent = mrs.first();
        	if (!isUsageEventViewPresent) {
        		// Every join is a left join, so each USAGE_EVENT appears even without a usage,
        		// lock or license row. The license text is reached through LICENSE_EVENTS, then
        		// LICENSE_MAPPER.
        		stmt.executeUpdate("CREATE VIEW "
        				+ dbschema 
        				+ "."+"VW_USAGE_EVENT AS "
        				+ "SELECT auEvents.AUTOPASS_GROUP,"
        				+ "auEvents.PRODUCT_CODE,"
        				+ "auEvents.PRODUCT_VERSION,"
        				+ "auEvents.PRODUCT_DESCRIPTION,"
        				+ "auEvents.EVENT_TIME_MILLIS,"
        				+"auEvents.EVENT_ID,"
        				+"auEvents.EVENT_TYPE, "
        				+"auEvents.FEATURE_ID,"
        				+"auEvents.FEATURE_VERSION, auEvents.FEATURE_TYPE,"
        				+ "usEvents.USED_CAPACITY,"
        				+ "usEvents.AVAILABLE_CAPACITY,"
        				+ "usEvents.REQUESTED_CAPACITY,"
        				+ "usEvents.OVERAGE_ALLOWED_CAPACITY,"
        				+ "evLocks.KEY,"
        				+"evLocks.VALUE,"
        				+"licMapper.RAW_LICENSE_STRING "
        				+ " FROM " + dbschema
        				+ "."+"AUTOPASS_EVENTS auEvents "
        				+"LEFT JOIN "
        				+dbschema
        				+ "."+"EVENT_LOCKS evLocks ON evLocks.EVENT_ID =  auEvents.EVENT_ID "
        				+ "LEFT JOIN "
        				+ dbschema
        				+"."+ "USAGE_EVENTS usEvents "
        				+"ON auEvents.EVENT_ID = usEvents.EVENT_ID "
        				+ "LEFT JOIN "
        				+ dbschema
        				+"."+ "LICENSE_EVENTS liEvent ON auEvents.EVENT_ID=liEvent.EVENT_ID "
        				+"LEFT JOIN "
        				+ dbschema
        				+"."+ "LICENSE_MAPPER licMapper ON licMapper.LICENSE_SIGNATURE = liEvent.LICENSE_SIGNATURE "
        				+"WHERE auEvents.EVENT_TYPE = "+"'USAGE_EVENT'"
        				);
        	}
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

    }
    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_OVERAGE_EVENT View
     */
    private void checkForOverageEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {        
        
        ResultSet mrs = null;
        try {
        	mrs = meta.getTables("PUBLIC", dbschema,
        			"VW_OVERAGE_EVENT",TABLE_TYPES);
        	boolean isOverageEventViewPresent = mrs.first();
        	if (!isOverageEventViewPresent) {
        		 // The inner join limits rows to events with an OVERAGE_EVENTS row. Locks are
        		 // joined on overageEvents.EVENT_ID, which the inner join has already made equal
        		 // to auEvents.EVENT_ID.
        		 stmt.executeUpdate("CREATE VIEW "
                         + dbschema
                         + "."+"VW_OVERAGE_EVENT AS "
                         + "SELECT auEvents.AUTOPASS_GROUP,"
                         +"auEvents.PRODUCT_CODE,"
                         +"auEvents.PRODUCT_VERSION,"
                         +"auEvents.PRODUCT_DESCRIPTION,"
                         +"auEvents.EVENT_ID,"
                         +"auEvents.EVENT_TYPE,"
                         +"auEvents.EVENT_TIME_MILLIS, "
                         +"auEvents.FEATURE_ID,"
                         +"auEvents.FEATURE_VERSION,"
                         +"auEvents.FEATURE_TYPE,"
                         +"overageEvents.OVERAGE_CAPACITY,"
                         +"overageEvents.REQUESTED_CAPACITY,"
                         +"overageEvents.OVERAGE_ALLOWED_CAPACITY,"
                         +"lock.KEY,"
                         +"lock.VALUE,"
                         +"licMapper.RAW_LICENSE_STRING "
                         +"FROM " + dbschema
                         + "."+"AUTOPASS_EVENTS auEvents JOIN "
                         +dbschema
                         + "."+"OVERAGE_EVENTS overageEvents "
                         +"ON auEvents.EVENT_ID=overageEvents.EVENT_ID "
                         +"LEFT JOIN "
                         +dbschema
                         +"."+"EVENT_LOCKS lock ON lock.EVENT_ID=overageEvents.EVENT_ID "
                         +"LEFT JOIN "
                         +dbschema
                         +"."+"LICENSE_EVENTS liEvent ON auEvents.EVENT_ID=liEvent.EVENT_ID "
                         +"LEFT JOIN "
                         +dbschema
                         +"."+"LICENSE_MAPPER licMapper ON licMapper.LICENSE_SIGNATURE = liEvent.LICENSE_SIGNATURE "
                         +"WHERE auEvents.EVENT_TYPE= "+"'OVERAGE_EVENT'"
                         );
             }
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

    }
    
    /**
     * @param meta 
     * @param stmt
     * @throws SQLException
     * Creates VW_INSUFFICIENT_CAPACITY_EVENT View
     */
    private void checkForInsufficientCapacityChangeEventView(DatabaseMetaData meta,Statement stmt)
            throws SQLException {        
        
        ResultSet mrs = null;
        try {
        	
        	mrs = meta.getTables("PUBLIC", dbschema,
        			"VW_INSUFFICIENT_CAPACITY_EVENT",TABLE_TYPES);
        	boolean isInsufficientCapacityEventViewPresent = mrs.first();
        	if (!isInsufficientCapacityEventViewPresent) {
        		// The inner join keeps only INSUFFICIENT_CAPACITY events that have a detail row.
        		// The result exposes the stored requested and available figures alongside the
        		// event columns and any lock rows.
        		stmt.executeUpdate("CREATE VIEW "
        				+ dbschema
        				+ "."+"VW_INSUFFICIENT_CAPACITY_EVENT AS "
        				+ "SELECT auEvents.AUTOPASS_GROUP,"
        				+ "auEvents.PRODUCT_CODE,"
        				+ "auEvents.PRODUCT_VERSION,"
        				+ "auEvents.PRODUCT_DESCRIPTION,"
        				+"auEvents.EVENT_ID, "
        				+"auEvents.EVENT_TYPE, "
        				+ "auEvents.EVENT_TIME_MILLIS, "
        				+ "auEvents.FEATURE_ID,"
        				+ "auEvents.FEATURE_VERSION,"
        				+ "auEvents.FEATURE_TYPE,"
        				+"inSuffCapEvents.REQUESTED_CAPACITY,"
        				+"inSuffCapEvents.AVAILABLE_CAPACITY,"
        				+"lock.KEY,"
        				+"lock.VALUE "
        				+ "FROM " + dbschema
        				+ "."+"AUTOPASS_EVENTS auEvents "
        				+"JOIN "
        				+ dbschema
        				+"."+ "INSUFFICIENT_CAPACITY inSuffCapEvents "				
        				+"ON auEvents.EVENT_ID = inSuffCapEvents.EVENT_ID "
        				+"LEFT JOIN  "
        				+ dbschema
        				+ "."+"EVENT_LOCKS lock "
        				+ "ON lock.EVENT_ID = inSuffCapEvents.EVENT_ID "	
        				+ "WHERE auEvents.EVENT_TYPE= "+"'INSUFFICIENT_CAPACITY'"
        				);
        	}
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

    }
   
    /**
     * @param url
     * @param argUserName
     * @param argPassword
     * @return the opened connection
     * @throws SQLException
     * Creates Local DB Connection
     */
    private Connection createLocalDBConnection(String url, String argUserName, String argPassword)
            throws SQLException {
        // Only the user name decides whether the defaults apply. When it is null, the passed
        // password is ignored and both values come from the message source.
        if (argUserName == null) {
        	 userName = MESSAGES.getMessage("autopassjusage.default.db.username");
             password = MESSAGES.getMessage("autopassjusage.default.db.pwd");
        } else {
            userName = argUserName;
            password = argPassword;
        }
        // Stored so that getConnection and shutdownDB can connect again without the caller
        // repeating the url.
        this.url = url;
        // DriverManager chooses the driver registered for the url prefix. Calling toString on a
        // String returns the same text, and a null url throws NullPointerException here.
        localDBConnection = DriverManager.getConnection(url.toString(), userName, password);
        return localDBConnection; 
    }
    
    /**
     * @throws SQLException
     * Shuts down the DB
     */
    public void shutdownDB() throws SQLException {
        Statement stmt = null;
        try {
            // getConnection opens a new connection with the stored settings. SHUTDOWN is then sent
            // over it.
            stmt = getConnection().createStatement();
            // In HSQLDB, SHUTDOWN closes the database and writes its state to its files.
            // Connections to it are closed with it.
            stmt.execute("SHUTDOWN");
        }
        finally{
        	// The statement is closed even when SHUTDOWN throws, and that SQLException still
        	// propagates to the caller.
        	if(stmt!=null){
        		stmt.close();
        		stmt=null;
        	}
        }
    }
    /**
     * @return {@link Connection}
     * @throws SQLException
     * Returns the connection object of the Local DB
     */
    public Connection getConnection() throws SQLException{
        // Each call opens a new connection with the stored url and credentials. userName is set
        // after construction, so the message-source defaults are not read again here.
        localDBConnection = createLocalDBConnection(url, userName, password);        
        return localDBConnection;
    }
	

	/**
	 * Creates AUTOPASS_EVENT_SEQUENCE if it does not exist; failures are ignored.
	 */
	private void checkForAutoPassEventSequence(DatabaseMetaData meta,
			Statement stmt) throws SQLException {
		ResultSet mrs = null;
        try {            
            // The SEQUENCE entry in TABLE_TYPES is what lets getTables report an existing
            // sequence. Otherwise the lookup could not see it and CREATE would run again.
            mrs = meta.getTables("PUBLIC", dbschema,
                    "AUTOPASS_EVENT_SEQUENCE", TABLE_TYPES);
            boolean isAutoPassEventSequencePresent = mrs.first();
            if (!isAutoPassEventSequencePresent) {
                
                // START WITH 1 makes the first generated AUTOPASS_EVENT_SEQUENCE_ID 1. Later ids
                // come from the sequence, not from the table's contents.
                stmt.executeUpdate("CREATE SEQUENCE " + dbschema
						+ ".AUTOPASS_EVENT_SEQUENCE AS BIGINT START WITH 1");
            } 
        }catch(Exception e){
			// Any exception from the lookup or the CREATE ends the method silently, and setup goes
			// on to the tables. The finally block still runs, and an SQLException from closing the
			// result set would still propagate.
			return;        	
        }
        finally{
            if(mrs!=null){
                mrs.close();
                mrs=null;
            }
        }

		
	}

}
