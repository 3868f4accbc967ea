/*
 * Hands out connections from a DBCP pool that is built from the config's properties on the first
 * getConnection call and reused for every later call.
 */
package net.zalnoren.helper.db;

import java.sql.Connection;

import net.zalnoren.helper.db.config.DatabaseConfig;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbcpBasicConnection implements ConnectionManager {
    Logger log = LoggerFactory.getLogger(DbcpBasicConnection.class);
    private final DatabaseConfig config;
    private BasicDataSource dataSource;

    public DbcpBasicConnection(DatabaseConfig config) {
        this.config = config;
    }

    @Override
    public Connection getConnection() throws Exception {
        log.info("Opening database connection");
        // Locking on this lets only one thread build the pool, so concurrent first calls cannot
        // create two pools.
        synchronized (this) {
            if (dataSource == null) {
                dataSource = (BasicDataSource) BasicDataSourceFactory.createDataSource(config);
                // Credentials are set from the "userName" and "password" keys after the factory
                // has read the config.
                dataSource.setUsername(config.getProperty("userName"));
                dataSource.setPassword(config.getProperty("password"));
            }
        }
        return dataSource.getConnection();
    }

}
