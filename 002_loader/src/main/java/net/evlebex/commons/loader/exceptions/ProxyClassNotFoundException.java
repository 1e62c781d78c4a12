/*
 * Unchecked exception built like BundleClassLoaderException, with message-only and
 * message-plus-cause constructors, needing no throws clause.
 */
package net.evlebex.commons.loader.exceptions;

public class ProxyClassNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProxyClassNotFoundException(final String message) {
        super(message);
    }

    public ProxyClassNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
