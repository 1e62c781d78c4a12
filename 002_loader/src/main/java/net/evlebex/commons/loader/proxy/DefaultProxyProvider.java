package net.evlebex.commons.loader.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes a java.lang.reflect.Proxy of the interface that passes each call on to the public method
 * of the object with the same name and parameter types. The target's own exception is rethrown
 * as it is. The parameter types are not needed here.
 */
public class DefaultProxyProvider implements ProxyProvider {

    @Override
    public Object createProxy(final Object object, final Class<?> interfaceClass, final Class<?>[] parameterTypes,
            final ClassLoader loader) {
        return Proxy.newProxyInstance(loader, new Class<?>[] { interfaceClass }, (proxy, method, arguments) -> {
            Method target = object.getClass().getMethod(method.getName(), method.getParameterTypes());
            try {
                return target.invoke(object, arguments);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

}
