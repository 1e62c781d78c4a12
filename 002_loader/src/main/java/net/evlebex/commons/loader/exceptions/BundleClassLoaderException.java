/*
 * Unchecked exception with message-only and message-plus-cause constructors, so methods throwing
 * it need no throws clause.
 */
package net.evlebex.commons.loader.exceptions;

public class BundleClassLoaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BundleClassLoaderException(final String message) {
        super(message);
    }

    public BundleClassLoaderException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
