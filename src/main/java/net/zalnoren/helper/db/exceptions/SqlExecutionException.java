/*
 * As a DbHelperException subtype, it is caught by any handler for DbHelperException; both
 * constructors pass straight to the parent.
 */
package net.zalnoren.helper.db.exceptions;

import net.zalnoren.helper.db.DbHelperException;

public class SqlExecutionException extends DbHelperException {

    public SqlExecutionException(String errMsg, Throwable cause) {
        super(errMsg, cause);
    }

    public SqlExecutionException(String message) {
        super(message);
    }
}
