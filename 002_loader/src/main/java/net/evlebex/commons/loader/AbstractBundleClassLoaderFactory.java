package net.evlebex.commons.loader;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one BundleClassLoader per name. A loader is made on the first request for its name, with
 * the calling thread's context class loader as the source of the real classes.
 */
public abstract class AbstractBundleClassLoaderFactory {

    private final Map<String, BundleClassLoader> bundleClassLoaders = new HashMap<>();

    protected AbstractBundleClassLoaderFactory() {
    }

    public synchronized BundleClassLoader getBundleClassLoader(final String name) {
        return bundleClassLoaders.computeIfAbsent(name,
                key -> new DefaultBundleClassLoader(key, Thread.currentThread().getContextClassLoader()));
    }

}
