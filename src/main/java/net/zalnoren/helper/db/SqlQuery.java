package net.zalnoren.helper.db;

import java.sql.CallableStatement;
import java.sql.ResultSet;

/**
 * The Interface To Implement for SqlQuery .
 *
 * 
 *
 */
public interface SqlQuery {

    /**
     * Provide the SQL Query String.
     *
     * @return query string
     */
    public String getQueryString();

    /**
     * Provide the parameters implementation.
     * 
     * @param callableStatement
     * @throws DbHelperException
     *             the DB exception
     */
    public void fillParameters(CallableStatement callableStatement) throws DbHelperException;

    /**
     * Fetch result.
     *
     * @param callableStatement
     * @param rs
     * @throws DbHelperException
     *             the DB exception
     */
    public void fillResult(CallableStatement callableStatement, ResultSet rs) throws DbHelperException;

    /**
     * Get the exit code if the query uses ExitCode param.
     *
     * @return the exit code
     */
    public int getExitCode();

    /**
     * Get the exit message if the query uses ExitMsg param.
     *
     * @return the exit message
     */
    public String getExitMessage();

}
