package net.zalnoren.helper.db.config;

import java.util.Properties;

/**
 * The settings a {@link net.zalnoren.helper.db.ConnectionManager} opens its connections with, as key and value
 * pairs.
 */
public class DatabaseConfig extends Properties {
}
