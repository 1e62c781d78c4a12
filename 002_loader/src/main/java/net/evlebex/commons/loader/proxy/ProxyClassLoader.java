/*
 * Interface form of java.lang.ClassLoader's class and resource lookups by name, with loadClass
 * declaring no checked exception.
 */
package net.evlebex.commons.loader.proxy;

import java.io.InputStream;
import java.net.URL;

public interface ProxyClassLoader {
    public Class<?> loadClass(final String name);

    public Class<?> loadClass(final String name, final boolean resolve);
    
    public InputStream getResourceAsStream(final String name);
    
    public URL getResource(final String name);

}
