package net.zalnoren.helper.db.exceptions;

/**
 * Thrown when something is tried that is not implemented
 * 
 *
 */
public class NotImplementedException extends RuntimeException {

    /**
     * Unchecked, so callers do not have to declare it in throws clauses.
     */
    public NotImplementedException(String message) {
        super(message);
    }
}
