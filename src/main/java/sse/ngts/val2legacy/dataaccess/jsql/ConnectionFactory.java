/*
 * Holds the JDBC settings (driver, URL, user name, password) and opens up to three independent
 * connections on demand: writer, reader and maintenance, each with auto-commit off. Setting the
 * driver loads its class and derives a DBMS type from the class name suffix. That type decides
 * whether the reserved names date and time are wrapped in double quotes in the column lists and
 * insert fragment built here. Each getter creates its connection only when asked to and when the
 * current one is null or closed, otherwise it throws if none is usable. The close methods commit,
 * close and null the field so a later getter can reopen it.
 */
package sse.ngts.val2legacy.dataaccess.jsql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.exception.ConfigurationException;

/**
 * define the database layer connection model
 */
public class ConnectionFactory {

    private static final Logger log = Logger.getLogger("ConnectionFactory");

    public static final String DRIVER_ODBC = "sun.jdbc.odbc.JdbcOdbcDriver";

    public static final String PREFIX_ODBC = "jdbc:odbc:";

    /**
     * DBMS type codes; mDbType stays DBMS_TYP_UNKNOWN until setDriverName recognises a driver
     * class name suffix.
     */
    public static final int DBMS_TYP_UNKNOWN = 0;

    public static final int DBMS_TYP_SQLSERVER = 1;

    public static final int DBMS_TYP_SYBASE = 2;

    public static final int DBMS_TYP_ORACLE = 3;

    public static final int DBMS_TYP_DB2 = 4;

    public static final int DBMS_TYP_ODBC = 5;

    private String mUserName;

    private String mPassword;

    private boolean isOdbc = false;

    private String mDriverName;

    private int mDbType = DBMS_TYP_UNKNOWN;

    private String mUrl;

    /**
     * The writer, reader and maintenance connections are opened and closed separately and each
     * stays null until its getter is first called with needCreate true.
     */
    private Connection connWrtr = null;
    
    private Connection connRdr = null;

    private Connection dbMaintenanceConn;

    /**
     * Set to true whenever a connection is created and to false by close, closeReaderConnection
     * and closeWriterConnection; closeDBMaintenanceConnection leaves it unchanged.
     */
    private boolean bShowSQLExceptionMsg = true;

    public String getUserName() {
        return mUserName;
    }

    protected void setUserName(String pUserName) {
        mUserName = pUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    protected void setPassword(String pPassword) {
        mPassword = pPassword;
    }

    public String getDriverName() {
        return mDriverName;
    }

    public int getDbType() {
        return mDbType;
    }

    /**
     * The ODBC bridge name is rejected before any class loading. Class.forName throws
     * ClassNotFoundException when the driver is not on the classpath.
     */
    protected void setDriverName(String pDriverName)
            throws ClassNotFoundException, ConfigurationException {
        if (isOdbcDriver(pDriverName)) {
            throw new ConfigurationException("不支持JDBC-ODBC桥");
        }
        mDriverName = pDriverName;
        Class.forName(mDriverName);

        // Only the suffix of the class name is compared, so "oracle.jdbc.OracleDriver" gives
        // DBMS_TYP_ORACLE; a name matching no suffix leaves mDbType as it was.
        if (mDriverName.endsWith("DB2Driver")) {
            mDbType = DBMS_TYP_DB2;
        } else if (mDriverName.endsWith("OracleDriver")) {
            mDbType = DBMS_TYP_ORACLE;
        } else if (mDriverName.endsWith("SybDriver")) {
            mDbType = DBMS_TYP_SYBASE;
        } else if (mDriverName.endsWith("SQLServerDriver")) {
            mDbType = DBMS_TYP_SQLSERVER;
        }
    }

    /**
     * Only DB2 and Oracle get a double quote; every other type, including unknown, gets an empty
     * string, so names are used unquoted.
     */
    public String getNameOpenQuote() {
        switch (mDbType) {
        case DBMS_TYP_DB2:
        case DBMS_TYP_ORACLE:
            return "\"";
        default:
            return "";
        }
    }

    public String getNameCloseQuote() {
        switch (mDbType) {
        case DBMS_TYP_DB2:
        case DBMS_TYP_ORACLE:
            return "\"";
        default:
            return "";
        }
    }

    /**
     * For example getQuotedName("date") gives "date" wrapped in double quotes on Oracle or DB2 and
     * plain date elsewhere.
     */
    public String getQuotedName(String origName) {
        return getNameOpenQuote() + origName + getNameCloseQuote();
    }

    /**
     * brnBcanFlags[0] controls branchid and brnBcanFlags[1] controls bcan, so the array needs at
     * least two elements. The list has 14 fixed columns plus up to two optional ones.
     */
    public String getReqColList(boolean [] brnBcanFlags) {
        String cols = "rec_num, " + getQuotedName("date") + ", "
                + getQuotedName("time") + ", " + "reff" + ", " + "acc" + ", "
                + "stock" + ", " + "bs" + ", " + "price" + ", " + "qty" + ", "
                + "status" + ", " + "owflag" + ", " + "ordrec" + ", "
                + "firmid" + ", " + "checkord";

        if ( brnBcanFlags[0] ) {        
            cols += ", " + "branchid";
        }

        if ( brnBcanFlags[1] ) {
            cols += ", " + "bcan";
        }
        
        return cols;
    }

    /**
     * Starts with a space and an opening parenthesis so it can be appended after a table name.
     * There are 18 fixed columns and 18 placeholders, and each set flag adds one column and one
     * "?", so both counts stay equal. With both flags set the result names 20 columns with 20
     * placeholders.
     */
    public String getRspInsertHelpStr(boolean [] brnBcanFlags) {
        String cols = " (rec_num, " + getQuotedName("date") + ", "
                + getQuotedName("time") + ", " + "reff" + ", " + "acc" + ", "
                + "stock" + ", " + "bs" + ", " + "price" + ", " + "qty" + ", "
                + "status" + ", " + "qty2" + ", " + "remark" + ", "
                + "status1" + ", " + "teordernum" + ", " + "owflag" + ", "
                + "ordrec" + ", " + "firmid" + ", " + "checkord";

        if ( brnBcanFlags[0] ) {        
            cols += ", " + "branchid";
        }

        if ( brnBcanFlags[1] ) {
            cols += ", " + "bcan";
        }
        
        cols += ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

        if ( brnBcanFlags[0] ) {        
            cols += ",?";
        }

        if ( brnBcanFlags[1] ) {
            cols += ",?";
        }
        
        cols += ")";

        return cols;
    }

    /**
     * A fixed list of 15 columns in a fixed order; SessionWriter checks trade rows against that
     * count and reads fields by position.
     */
    public String getTrdColList() {
        return "gddm, gdxm, bcrq, cjbh, gsdm, cjsl, bcye, zqdm, sbsj, cjsj, cjjg, cjje, sqbh, bs, mjbh";
    }

    public String getUrl() {
        return mUrl;
    }

    protected void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    public boolean isOdbc() {
        return isOdbc;
    }

    /**
     * The comparison ignores case, and a null name gives false because equalsIgnoreCase(null)
     * returns false.
     */
    public static boolean isOdbcDriver(String driverName) {
        return DRIVER_ODBC.equalsIgnoreCase(driverName);
    }

    /**
     * Treats a null field and a closed connection alike; isClosed itself may throw SQLException.
     */
    private boolean notAvailable(Connection conn) throws SQLException {
        return (conn == null || conn.isClosed());
    }

    private void checkConnection(Connection conn) throws SQLException {
        if (notAvailable(conn)) {
            throw new SQLException("NO DB CONNECTION AVAILABLE!");
        }
    }

    /**
     * With needCreate false this never opens anything and only checks the current writer
     * connection. On creation it logs driver and database metadata. Any Throwable raised while
     * reading the metadata is caught and appended to the message, so a metadata failure never
     * stops the new connection from being returned.
     */
    protected Connection getWriterConnection(boolean needCreate) throws SQLException {
        if ( needCreate && notAvailable(connWrtr) ) {
            log.info("Creating DB connection...");
            connWrtr = createConnection();
            // With auto-commit off, work on this connection stays pending until committed; the
            // close methods commit before closing.
            connWrtr.setAutoCommit(false);
            String msg = "DB connection created, ";
            try {
                DatabaseMetaData dmd = connWrtr.getMetaData();
                if (dmd != null) {
                    msg += "Driver: " + dmd.getDriverName() + "-"
                            + dmd.getDriverVersion() + "_V"
                            + dmd.getDriverMajorVersion() + "."
                            + dmd.getDriverMinorVersion();
                    msg += "DB: " + dmd.getDatabaseProductName() + "-"
                            + dmd.getDatabaseProductVersion() + "_TI"
                            + dmd.getDefaultTransactionIsolation();
                    msg += "_V" + dmd.getDatabaseMajorVersion() + "."
                            + dmd.getDatabaseMinorVersion();
                } else {
                    msg += "database meta data is not available";
                }
            } catch (Throwable t) {
                log.warn("", t);
                msg += t.getMessage();
            }
            log.info(msg);
        }
        // Throws SQLException when needCreate was false and there is no open connection.
        checkConnection(connWrtr);
        return connWrtr;
    }
    
    /**
     * Same create-then-check pattern as the writer, but without logging metadata.
     */
    protected Connection getReaderConnection(boolean needCreate) throws SQLException {
        if ( needCreate && notAvailable(connRdr) ) {
            log.info("Creating DB reader connection...");
            connRdr = createConnection();
            connRdr.setAutoCommit(false);
            log.info("DB reader connection created!");
        }
        checkConnection(connRdr);
        return connRdr;
    }
    
    public Connection getDBMaintenanceConnection(boolean needCreate) throws SQLException {
        if ( needCreate && notAvailable(dbMaintenanceConn) ) {
            log.info("Creating DB Maintenance connection...");
            dbMaintenanceConn = createConnection();
            dbMaintenanceConn.setAutoCommit(false);
            log.info("DB Maintenance connection created!");
        }
        checkConnection(dbMaintenanceConn);
        return dbMaintenanceConn;
    }

    /**
     * Each call resets the global DriverManager login timeout from the configured SQL timeout. A
     * null or empty user name selects the URL-only overload, so credentials can also be carried in
     * the URL.
     */
    private Connection createConnection() throws SQLException {
        bShowSQLExceptionMsg = true;
        
        DriverManager.setLoginTimeout(Configuration.getInstance().getSQLTimeout());
        Connection connection = null;
        if (mUserName != null && mUserName.equals("") == false) {
            connection = DriverManager.getConnection(mUrl, mUserName,
                    mPassword);
        } else {
            connection = DriverManager.getConnection(mUrl);
        }
        return connection;
    }

    /**
     * Commits and closes the writer and reader connections, but not the maintenance connection. A
     * failed commit is only logged, and the close is still attempted.
     */
    protected synchronized void close() {
        bShowSQLExceptionMsg = false;
        
        if (connWrtr != null) {
            try {
                connWrtr.commit();
            } catch (SQLException sqle) {
                log.warn("", sqle);
            }
            log.info("Trying to close DB connection...");
            
            try {
                connWrtr.close();
            } catch (SQLException sqle) {
                log.warn("", sqle);
            }
            // Nulling the field makes notAvailable true, so the next getter call with needCreate
            // reopens the connection.
            connWrtr = null;
            log.info("DB connection closed!");
        }
        
        if ( connRdr != null ) {
            try {
                connRdr.commit();
            } catch ( SQLException sqle ) {
                log.warn("",sqle);
            }
            log.info("Trying to close DB reader connection...");
            
            try {
                connRdr.close();
            } catch ( SQLException sqle ) {
                log.warn("",sqle);
            }
            connRdr = null;
            log.info("DB reader connection closed!");
        }
    }

    /**
     * Reader-only part of close, with the same commit, close and null steps.
     */
    protected synchronized void closeReaderConnection() {
        bShowSQLExceptionMsg = false;
        
        if ( connRdr != null ) {
            try {
                connRdr.commit();
            } catch ( SQLException sqle ) {
                log.warn("",sqle);
            }
            log.info("Trying to close DB reader connection...");
            
            try {
                connRdr.close();
            } catch ( SQLException sqle ) {
                log.warn("",sqle);
            }
            connRdr = null;
            log.info("DB reader connection closed!");
        }
    }

    /**
     * Writer-only part of close, with the same commit, close and null steps.
     */
    protected synchronized void closeWriterConnection() {
        bShowSQLExceptionMsg = false;
        
        if ( connWrtr != null ) {
            try {
                connWrtr.commit();
            } catch ( SQLException sqle ) {
                log.warn("",sqle);
            }
            log.info("Trying to close DB connection...");
            
            try {
                connWrtr.close();
            } catch ( SQLException sqle ) {
                log.warn("",sqle);
            }
            connWrtr = null;
            log.info("DB connection closed!");
        }
    }

    /**
     * Unlike the other close methods, this does not change bShowSQLExceptionMsg.
     */
    protected synchronized void closeDBMaintenanceConnection() {
        if (dbMaintenanceConn != null) {
            try {
                dbMaintenanceConn.commit();
            } catch (SQLException sqle) {
                log.warn("", sqle);
            }
            log.info("Trying to close DB connection...");

            try {
                dbMaintenanceConn.close();
            } catch (SQLException sqle) {
                log.warn("", sqle);
            }
            dbMaintenanceConn = null;
            log.info("DB connection closed!");
        }
    }

    public boolean needShowSQLExceptionMsg() {
        return bShowSQLExceptionMsg;
    }
}
