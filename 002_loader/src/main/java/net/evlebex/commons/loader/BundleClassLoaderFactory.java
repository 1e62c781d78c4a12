/*
 * Eagerly created singleton of AbstractBundleClassLoaderFactory; the private constructor leaves
 * getInstance as the only way to obtain it.
 */
package net.evlebex.commons.loader;

public final class BundleClassLoaderFactory extends AbstractBundleClassLoaderFactory {
    
    private static BundleClassLoaderFactory bundleClassLoaderFactory = new BundleClassLoaderFactory();
    
    public static BundleClassLoaderFactory getInstance() {
        return bundleClassLoaderFactory;
    }

    private BundleClassLoaderFactory() {
        super();
    }
   
}
