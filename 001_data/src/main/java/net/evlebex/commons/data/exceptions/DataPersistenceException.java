package net.evlebex.commons.data.exceptions;

/**
 * Checked exception for content, metadata or key storage that cannot be read, written or found
 * through a data manager.
 */
public class DataPersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataPersistenceException(String message) {
        super(message);
    }

    public DataPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

}
