/*
 * Checks that ProxyProviderFactory hands out a DefaultProxyProvider by default, that its proxies
 * forward calls to the target, and that a provider set on the factory replaces the default until
 * it is reset with null.
 */
package net.evlebex.commons.loader.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import net.evlebex.commons.loader.sample.Greeter;
import net.evlebex.commons.loader.sample.Hello;

import org.junit.jupiter.api.Test;

/**
 * The shared provider and the proxies it makes.
 */
class ProxyProviderTest {

    /**
     * Failing does not implement Callable; the proxy still reaches its public call() by matching
     * the method name and parameter types.
     */
    public static class Failing {
        public Object call() throws Exception {
            throw new java.io.IOException("own");
        }
    }

    @Test
    void proxyPassesCallsOnAndRethrowsTheTargetsException() {
        ProxyProvider provider = ProxyProviderFactory.create();
        assertTrue(provider instanceof DefaultProxyProvider);
        Greeter greeter = (Greeter) provider.createProxy(new Hello("hi"), Greeter.class, null,
                getClass().getClassLoader());
        assertEquals("hi", greeter.greet());

        Callable<?> callable = (Callable<?>) provider.createProxy(new Failing(), Callable.class, null,
                getClass().getClassLoader());
        // The target's IOException arrives as itself, not wrapped, and Callable.call declares
        // Exception so it can pass through the proxy.
        assertEquals("own", assertThrows(java.io.IOException.class, callable::call).getMessage());
    }

    @Test
    void factoryHandsOutTheProviderThatWasSet() {
        ProxyProvider own = (object, interfaceClass, parameterTypes, loader) -> object;
        try {
            ProxyProviderFactory.setDefaultProxyProvider(own);
            assertSame(own, ProxyProviderFactory.create());
        } finally {
            // Reset in finally so a failed assertion cannot leave the custom provider in place for
            // other tests.
            ProxyProviderFactory.setDefaultProxyProvider(null);
        }
        assertTrue(ProxyProviderFactory.create() instanceof DefaultProxyProvider);
    }
}
