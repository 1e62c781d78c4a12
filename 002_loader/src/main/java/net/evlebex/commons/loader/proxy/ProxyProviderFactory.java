/*
 * Holds one shared ProxyProvider that setDefaultProxyProvider replaces for later create calls.
 */
package net.evlebex.commons.loader.proxy;

public final class ProxyProviderFactory {

    private static ProxyProvider proxyProvider = new DefaultProxyProvider();
    
    public static ProxyProvider create() {
        // A null set through setDefaultProxyProvider is replaced by a fresh DefaultProxyProvider
        // here, so create never returns null.
        if (proxyProvider == null) {
            proxyProvider = new DefaultProxyProvider();
        }
        return proxyProvider;
    }
    
    public static void setDefaultProxyProvider(final ProxyProvider proxyProvider) {
        ProxyProviderFactory.proxyProvider = proxyProvider;
    }
    
    private ProxyProviderFactory() {
        
    }
}
