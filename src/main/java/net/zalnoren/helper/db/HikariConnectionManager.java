/*
 * Hands out connections from a HikariCP pool that the constructor builds once from the config's
 * properties, so pool setup errors surface at construction.
 */
package net.zalnoren.helper.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;

import net.zalnoren.helper.db.config.DatabaseConfig;

public class HikariConnectionManager implements ConnectionManager {

    private final HikariConfig hkConfig;
    private final HikariDataSource dataSource;

    public HikariConnectionManager(DatabaseConfig config) {
        this.hkConfig = new HikariConfig(config);
        this.dataSource = new HikariDataSource(hkConfig);
    }

    @Override
    public Connection getConnection() throws Exception {
       return dataSource.getConnection();
    }

    /**
     * Package-private access to the settings the pool was built from.
     */
    HikariConfig getDatabaseConfig() {
        return this.hkConfig;
    }
}
