/*
 * Contract building a proxy from an object, interface, parameter types and loader.
 */
package net.evlebex.commons.loader.proxy;

public interface ProxyProvider {

    public Object createProxy(final Object object, final Class<?> interfaceClass, final Class<?>[] parameterTypes, final ClassLoader loader);

}
