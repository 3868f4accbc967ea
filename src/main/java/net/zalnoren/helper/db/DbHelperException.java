/*
 * Checked exception that DatabaseHandler's executeSqlQuery methods wrap query failures in.
 */
package net.zalnoren.helper.db;

public class DbHelperException extends Exception {

    public DbHelperException(String errMsg, Throwable cause) {
        super(errMsg, cause);
    }

    public DbHelperException(String message) {
        super(message);
    }
}
