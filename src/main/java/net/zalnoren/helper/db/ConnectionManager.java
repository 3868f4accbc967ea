/*
 * Supplies JDBC connections to DatabaseHandler, which closes each one after use.
 */
package net.zalnoren.helper.db;

import java.sql.Connection;

public interface ConnectionManager {
    public Connection getConnection() throws Exception;
}
