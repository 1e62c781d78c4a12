/*
 * Checked exception raised when data with a given ID already exists; it offers the four usual
 * Exception constructors.
 */
package net.evlebex.commons.data.exceptions;

public class DataAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAlreadyExistsException() {
        super();
    }

    public DataAlreadyExistsException(String message) {
        super(message);
    }

    public DataAlreadyExistsException(Throwable cause) {
        super(cause);
    }

    public DataAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

}
