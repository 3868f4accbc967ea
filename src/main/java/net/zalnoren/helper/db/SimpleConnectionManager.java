/*
 * Opens a new, unpooled connection through DriverManager on each call, using the config's "url",
 * "userName" and "password" keys.
 */
package net.zalnoren.helper.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.zalnoren.helper.db.config.DatabaseConfig;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleConnectionManager implements ConnectionManager {
    private final DatabaseConfig config;
    Logger log = LoggerFactory.getLogger(SimpleConnectionManager.class);

    public SimpleConnectionManager(DatabaseConfig config) {
        this.config = config;
    }

    @Override
    public Connection getConnection() throws SQLException {
        log.info("Opening database connection");
        // A missing driver class does not throw here; it surfaces as the SQLException from
        // DriverManager.getConnection when no driver accepts the url.
        DbUtils.loadDriver(config.getProperty("driverClassName"));
        return DriverManager.getConnection(config.getProperty("url"),
                config.getProperty("userName"), config.getProperty("password"));
    }
}
