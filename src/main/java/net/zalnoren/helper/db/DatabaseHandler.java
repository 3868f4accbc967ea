package net.zalnoren.helper.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class to execute SQL query given an object which implements the {@link SqlQuery} interface.
 *
 * @param <T>
 *            the type parameter
 */
public class DatabaseHandler<T extends SqlQuery> {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(DatabaseHandler.class);

    /** The error message when the SQL query cannot be executed */
    public static final String UNABLE_TO_EXECUTE_SQL_QUERY = "Unable to execute SQL query. ";

    /** the SQL query runner */
    private final QueryRunner run;

    // This is the object implementing SqlQuery so we should have access to methods
    // provided by this interface if the caller provide an object without the interface, the compiler
    // will not compile
    /** The generic object providing query string, parameters filling and result filling */
    private final T genericObject;

    /**
     * A new connection is asked for on every execute call; the handler keeps none open between
     * calls.
     */
    private final ConnectionManager connectionManager;

    /**
     * Construct the DatabaseHandler object using the specified generic object, it will create a new instance of
     * QueryRunner. See {@link #DatabaseHandler(SqlQuery, ConnectionManager, QueryRunner)}.
     *
     * @param genericObject
     *            the generic object implementing SqlQuery interface
     */
    public DatabaseHandler(T genericObject, ConnectionManager connectionManager) {
        // The same instance is returned by getModel and filled by the prepared statement paths, so
        // results written by fillResult land on this one object on every call.
        this.genericObject = genericObject;
        // A QueryRunner built without a DataSource needs an explicit connection for each query,
        // which is why every path passes one in.
        this.run = new QueryRunner();
        this.connectionManager = connectionManager;
    }

    /**
     * Construct the DatabaseHandler object using the specified generic object and QueryRunner instance. The generic
     * object should implements {@link SqlQuery} interface.
     *
     * @param genericObject
     *            the generic object implementing SqlQuery interface
     * @param run
     *            the QueryRunner instance
     */
    public DatabaseHandler(T genericObject, ConnectionManager connectionManager, QueryRunner run) {
        this.genericObject = genericObject;
        this.run = run;
        this.connectionManager = connectionManager;
    }

    /**
     * Execute the sql query on this object.
     *
     * @return the type of the object which extends SqlQuery after filled with result
     * @throws DbHelperException
     *             the DB helper exception
     */
    public T executeSqlQuery() throws DbHelperException {
        // Any failure, including one from the connection manager, is rethrown as DbHelperException
        // with a fixed message and the original as cause.
        try {
            return getResultSetObject();
        } catch (Exception exception) {
            throw new DbHelperException(UNABLE_TO_EXECUTE_SQL_QUERY,
                    exception);
        }
    }

    /**
     * Execute the sql query on this object could handle result
     *
     * @return the type of the object which extends SqlQuery after filled with result
     * @throws Exception
     *             the exception throws from JDBC driver
     */
    public T executePreparedStatementWithResultSet() throws Exception {
        // The connection is taken outside the try: if getSqlConnection throws, there is nothing to
        // close.
        Connection conn = getSqlConnection();
        try {
            // This is the handler's own genericObject, not a new instance, so the returned model
            // is the one fillResult wrote into.
            T model = getModel();
            executePreparedStatementWithResultSet(model, conn);
            return model;
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Execute the sql query on this object could not handle result(only OUTPUT parameter and return value can get )
     *
     * @return the type of the object which extends SqlQuery after filled output parameter or return value
     * @throws Exception
     *             the exception throws from JDBC driver
     */
    public T executePreparedStatement() throws Exception {
        Connection conn = getSqlConnection();
        try {
            T model = getModel();
            executePreparedStatement(model, conn);
            return model;
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Execute the sql query string. The sql query on this object {@link SqlQuery} is not to be executed, instead the
     * passed query string will be.
     *
     * @param sqlQuery
     *            the sql query string
     * @return The list of the object which extends SqlQuery after filled with result
     * @throws DbHelperException
     *             the DB helper exception
     */
    public List<T> executeSqlQuery(String sqlQuery) throws DbHelperException {
        // Rows come back as new bean instances, not as the handler's genericObject.
        try {
            return getResultSetObject(sqlQuery);
        } catch (Exception cause) {
            throw new DbHelperException(UNABLE_TO_EXECUTE_SQL_QUERY, cause);
        }
    }

    /**
     * Execute the sql query string. The sql query on this object {@link SqlQuery} is not to be executed, instead the
     * passed query string will be and it will return the result as list of maps.
     *
     * @param sqlQuery
     *            the sql query string
     * @return the list of maps containing sql result
     * @throws DbHelperException
     *             the DB helper exception
     */
    public List<Map> executeSqlQueryGetMap(String sqlQuery) throws DbHelperException {
        try {
            return getMapResultSetObject(sqlQuery);
        } catch (Exception cause) {
            throw new DbHelperException(UNABLE_TO_EXECUTE_SQL_QUERY, cause);
        }
    }

    /**
     * @return the ConnectionManager
     */
    public ConnectionManager getConnectionManager() {
        return this.connectionManager;
    }

    /**
     * 
     * @return Model that extends SqlQuery object
     */
    T getModel() {
        return genericObject;
    }

    /**
     * Executes a SQL statement with a prepared statement
     *
     * @param sq
     *            the object that implements the SqlQuery interface
     * @param conn
     *            a connection to the database
     */
    private void executePreparedStatementWithResultSet(SqlQuery sq, Connection conn) throws SQLException,
            DbHelperException {
        // Timing is measured only when debug logging is enabled, so the StopWatch costs nothing
        // otherwise.
        StopWatch sw = null;
        if (LOGGER.isDebugEnabled()) {
            sw = StopWatch.create();
            sw.start();
        }

        // prepareCall lets the query string use the JDBC call escape syntax and lets
        // fillParameters register OUTPUT parameters.
        CallableStatement callableStatement = conn.prepareCall(sq.getQueryString());
        // Parameters must be bound before execution; fillResult then sees the executed statement.
        sq.fillParameters(callableStatement);
        ResultSet rs = callableStatement.executeQuery();

        // fillResult gets both the statement and the result set, so it can read rows as well as
        // OUTPUT parameters.
        sq.fillResult(callableStatement, rs);

        if (LOGGER.isDebugEnabled()) {
            sw.stop();
            LOGGER.debug("The execution for prepared statement finish, time take: {} milliseconds", sw.getTime());
        }

    }

    /**
     * Executes a SQL statement
     *
     * @param conn
     *            a connection to the database
     * @param sqlQuery
     *            the SQL statement
     * @return The list of the object which extends SqlQuery after filled with result
     * @throws SQLException
     *             if the query could not be executed
     */
    private List<T> executeQuery(Connection conn, String sqlQuery)
            throws SQLException {
        // BeanListHandler maps each row to a new instance of the runtime class of genericObject by
        // matching column names to bean properties, so that class needs a public no-argument
        // constructor.
        ResultSetHandler<List<T>> listHandler = new BeanListHandler(genericObject.getClass());
        logQuery(sqlQuery);
        // QueryRunner does not close a connection passed in; the caller's finally block does.
        return run.query(conn, sqlQuery, listHandler);
    }

    private boolean executePreparedStatement(SqlQuery sq,
            Connection conn) throws SQLException,
            DbHelperException {

        StopWatch sw = null;

        if (LOGGER.isDebugEnabled()) {
            sw = StopWatch.create();
            sw.start();
        }

        CallableStatement callableStatement = conn.prepareCall(sq.getQueryString());

        sq.fillParameters(callableStatement);

        // execute returns true when the first result is a ResultSet, and false for an update count
        // or no result.
        boolean executeResult = callableStatement.execute();
        // as we use preparedStatement.execute to execute the SP,
        // so every in fillResult method only use execution result and OUTPUT parameter to fill the result data class,
        // if wanna get ResultSet from statement, use executePreparedStatementWithResultSet is ok
        sq.fillResult(callableStatement, null);

        if (LOGGER.isDebugEnabled()) {
            sw.stop();
            LOGGER.debug("The execution for prepared statement finish, time take: {} milliseconds", sw.getTime());
        }
        return executeResult;
    }

    /**
     * Gets the result set object.
     *
     * @param sqlQuery
     *            the sql query
     * @return the result set object
     * @throws Exception
     *             the exception thrown
     */
    private List<T> getResultSetObject(String sqlQuery) throws Exception {
        // Starts as null so the finally block skips closing when getSqlConnection throws.
        Connection conn = null;
        try {
            conn = getSqlConnection();
            return executeQuery(conn, sqlQuery);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Gets the result set object.
     *
     * @return the result set object
     * @throws Exception
     *             the exception thrown
     */
    private T getResultSetObject() throws Exception {
        Connection conn = null;
        try {
            conn = getSqlConnection();
            // The no-argument executeQuery overload runs the query string of genericObject itself.
            return executeQuery(conn);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Gets the result set object as list of maps.
     *
     * @param sqlQuery
     *            the sql query
     * @return the result set object as list of maps
     * @throws Exception
     *             the exception thrown
     */
    private List<Map> getMapResultSetObject(String sqlQuery) throws Exception {
        Connection conn = null;
        try {
            conn = getSqlConnection();
            return executeQueryGetMap(conn, sqlQuery);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Execute query and return the result as list of maps.
     *
     * @param conn
     *            the connection
     * @param sqlQuery
     *            the sql query
     * @return list of maps
     * @throws SQLException
     *             the sQL exception
     */
    private List<Map> executeQueryGetMap(Connection conn, String sqlQuery) throws SQLException {
        logQuery(sqlQuery);

        // MapListHandler yields one map per row, keyed by column name; the raw cast matches the
        // List<Map> return type.
        return (List) run.query(conn, sqlQuery, new MapListHandler());
    }

    /**
     * Executes a SQL statement
     *
     * @param conn
     *            a connection to the database
     * @return The object which extends SqlQuery after filled with result
     * @throws SQLException
     *             if the query could not be executed
     */
    @SuppressWarnings("unchecked")
    private T executeQuery(Connection conn)
            throws SQLException {
        // BeanHandler fills a new instance from the first row only and returns null when the
        // result set is empty.
        ResultSetHandler<T> resultSetHandler = new BeanHandler(genericObject.getClass());
        // getQueryString is called twice, once to log and once to run, so it should return the
        // same text each time.
        logQuery(genericObject.getQueryString());
        return run.query(conn, genericObject.getQueryString(),
                resultSetHandler);

    }

    /**
     * Get the SQL Connection from connection manger
     * 
     * @throws Exception
     */
    private Connection getSqlConnection() throws Exception {
        return this.getConnectionManager().getConnection();
    }

    /**
     * Close the database sqlConnection.
     *
     * @param conn
     *            The connection object to be closed
     */
    private void closeConnection(Connection conn) {
        // conn is null when opening failed; closeQuietly swallows SQLException, so a failing close
        // never hides the result or the original exception.
        if (conn != null) {
            LOGGER.info("Closing database connection");
            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Log the query.
     *
     * @param sqlQuery
     *            the sql query to log
     */
    private void logQuery(String sqlQuery) {
        // Logged at info level as is, so any literal values inlined in the query text appear in
        // the log.
        LOGGER.info("Running query: '{}'", sqlQuery);
    }
}
