/*
 * Keeps every non-directory entry of one JAR in memory and serves classes and resources from those
 * entries before asking the parent. A class is defined on its first request, under the per-name
 * loading lock, and is then returned by findLoadedClass. A name the JAR lacks goes to the parent,
 * and any load failure becomes ProxyClassNotFoundException. Resources found in the JAR come back
 * as byte streams, or as "proxyjar:" URLs whose connection reads the held bytes.
 */
package net.evlebex.commons.loader.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import net.evlebex.commons.loader.exceptions.ProxyClassNotFoundException;
import net.evlebex.commons.loader.utils.StreamUtil;

/**
 * Defines classes from the entries of one JAR held in memory. The JAR's own classes and resources
 * come first; everything else comes from the parent, the bundle's class loader, so a proxy class
 * can implement the bundle's interfaces.
 */
public class DefaultProxyClassLoader extends ClassLoader implements ProxyClassLoader {

    private final Map<String, byte[]> entries = new HashMap<>();

    /**
     * Reads every entry of the JAR. Bytes that hold no JAR entry fail with IOException.
     */
    public DefaultProxyClassLoader(final byte[] jarBytes, final ClassLoader parent) throws IOException {
        super(parent);
        try (JarInputStream jis = new JarInputStream(new ByteArrayInputStream(jarBytes))) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                if (!entry.isDirectory()) {
                    // The entry size can be -1 when the JAR does not record it; the utility test
                    // shows that toByteArray then reads to the end, which here is the end of the
                    // current entry.
                    entries.put(entry.getName(), StreamUtil.toByteArray(jis, entry.getSize()));
                }
            }
        }
        if (entries.isEmpty()) {
            throw new IOException("The resource holds no JAR entries.");
        }
    }

    @Override
    public Class<?> loadClass(final String name) {
        return loadClass(name, false);
    }

    @Override
    public Class<?> loadClass(final String name, final boolean resolve) {
        // The per-name lock stops two threads from defining the same class twice, which
        // defineClass would reject with a LinkageError.
        synchronized (getClassLoadingLock(name)) {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                // The dotted name becomes an entry path: "a.b.C" is looked up as "a/b/C.class".
                byte[] bytes = entries.get(name.replace('.', '/').concat(".class"));
                try {
                    // With no entry, the parent's class is returned; the bundle side tells it
                    // apart because its loader is not this one.
                    clazz = bytes != null ? defineClass(name, bytes, 0, bytes.length) : getParent().loadClass(name);
                } catch (ClassNotFoundException | LinkageError e) {
                    throw new ProxyClassNotFoundException("Class " + name + " cannot be loaded.", e);
                }
            }
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }
    }

    @Override
    public InputStream getResourceAsStream(final String name) {
        byte[] bytes = entries.get(name);
        return bytes != null ? new ByteArrayInputStream(bytes) : getParent().getResourceAsStream(name);
    }

    @Override
    public URL getResource(final String name) {
        final byte[] bytes = entries.get(name);
        if (bytes == null) {
            return getParent().getResource(name);
        }
        try {
            // The handler is tied to this URL, so opening it reads the held bytes without any
            // registered "proxyjar" protocol; the null context means the spec is parsed on its
            // own.
            return new URL(null, "proxyjar:" + name, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(final URL url) {
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                            connected = true;
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(bytes);
                        }
                    };
                }
            });
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

}
