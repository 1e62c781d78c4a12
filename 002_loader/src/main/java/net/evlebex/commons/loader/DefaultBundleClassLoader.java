/*
 * Creates objects by class name for one named bundle. It loads either the real class through the
 * bundle's class loader or, when auto proxy is on, a class of the same name defined from an added
 * JAR held in memory. Each added JAR is stored as bytes in resources, and its
 * DefaultProxyClassLoader is kept in proxyClassLoaders under the same name. loadedClasses records
 * the last class loaded for each name, so an unload can find the loader that defined it. Unloading
 * a class swaps that loader for a fresh one built from the stored bytes, and every method that
 * reads or writes these maps is synchronized on the instance.
 */
package net.evlebex.commons.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evlebex.commons.loader.exceptions.BundleClassLoaderException;
import net.evlebex.commons.loader.exceptions.ProxyClassNotFoundException;
import net.evlebex.commons.loader.proxy.DefaultProxyClassLoader;
import net.evlebex.commons.loader.utils.FileNameUtil;
import net.evlebex.commons.loader.utils.StreamUtil;

/**
 * Creates objects of the classes that its class loader sees, or, with auto proxy on, of the class
 * of the same name in an added JAR. Each JAR gets its own proxy class loader, named by the
 * resource's name: the file's name, the last segment of a URL, or a name made here for bytes.
 * Unloading a proxy class drops the proxy class loader that defined it, so the class is defined
 * anew on its next create.
 */
public class DefaultBundleClassLoader implements BundleClassLoader {

    private static final String JAR_EXTENSION = "jar";

    private final String name;
    private final ClassLoader classLoader;
    /**
     * Insertion ordered, so names come back in the order they were added; adding a name again
     * replaces its bytes but keeps its place.
     */
    private final Map<String, byte[]> resources = new LinkedHashMap<>();
    /**
     * The iteration order decides which JAR wins in loadProxyClass when no qualifier is given: the
     * first JAR added that itself defines the class.
     */
    private final Map<String, DefaultProxyClassLoader> proxyClassLoaders = new LinkedHashMap<>();
    /**
     * Keyed by class name, so a later load of the same name overwrites the earlier entry; real
     * classes are recorded here as well as proxy ones.
     */
    private final Map<String, Class<?>> loadedClasses = new LinkedHashMap<>();
    /**
     * False by default, so create uses only the real class until this is set.
     */
    private boolean autoProxyEnabled;
    /**
     * Only ever incremented, so each byte[] resource gets its own generated name in this bundle;
     * for bundle "proxy" the first one is "proxy-1.jar".
     */
    private int resourceCounter;

    public DefaultBundleClassLoader(final String name, final ClassLoader classLoader) {
        this.name = name;
        // A null loader falls back to the loader of this class, so classLoader is never null
        // afterwards.
        this.classLoader = classLoader != null ? classLoader : getClass().getClassLoader();
    }

    @Override
    public Object create(final String className) {
        // With auto proxy on, a null qualifier lets the first JAR that holds the class supply it,
        // and no arguments select the public no-argument constructor.
        return create(className, null, null, null);
    }

    @Override
    public Object create(final String className, final Object... arguments) {
        // This overload never looks at the JARs, even with auto proxy on; it always loads the real
        // class.
        return newInstance(loadRealClass(className), arguments, null);
    }

    @Override
    public Object create(final String className, final Object[] arguments, final Class<?>[] parameterTypes) {
        return create(className, null, arguments, parameterTypes);
    }

    @Override
    public Object create(final String className, final String qualifier, final Object... arguments) {
        // A qualifier that names no added JAR finds no proxy class, so the real class is used.
        return create(className, qualifier, arguments, null);
    }

    @Override
    public Object create(final String className, final String qualifier, final Object[] arguments,
            final Class<?>[] parameterTypes) {
        // A null result here means no JAR defines the class; the real class is then loaded, and if
        // that also fails a BundleClassLoaderException is thrown.
        Class<?> clazz = autoProxyEnabled ? loadProxyClass(className, qualifier) : null;
        return newInstance(clazz != null ? clazz : loadRealClass(className), arguments, parameterTypes);
    }

    @Override
    public void addResource(final byte[] jarBytes) throws IOException {
        String resourceName;
        synchronized (this) {
            // The counter is incremented under the lock, so two threads can never get the same
            // generated name.
            resourceName = name + "-" + (++resourceCounter) + "." + JAR_EXTENSION;
        }
        addResource(resourceName, jarBytes);
    }

    @Override
    public void addResource(final File jarFile) throws IOException {
        // Only the name is checked: the extension must be "jar" in any case. A missing file gets a
        // null extension (see the utility test), and equalsIgnoreCase(null) is false, so a missing
        // file is refused here too.
        if (!JAR_EXTENSION.equalsIgnoreCase(FileNameUtil.getExtension(jarFile))) {
            throw new BundleClassLoaderException("Resource " + jarFile + " is not an existing JAR file.");
        }
        try (InputStream is = new FileInputStream(jarFile)) {
            // The file length is passed so StreamUtil reads exactly that many bytes; the utility
            // test shows it throws IOException if the stream ends sooner.
            addResource(jarFile.getName(), StreamUtil.toByteArray(is, jarFile.length()));
        }
    }

    @Override
    public void addResource(final URL jarFileUrl) throws IOException {
        String path = jarFileUrl.getPath();
        try (InputStream is = jarFileUrl.openStream()) {
            // The name is the text after the last slash of the URL path, so a path ending in
            // "/b.jar" gives "b.jar".
            addResource(path.substring(path.lastIndexOf('/') + 1), StreamUtil.toByteArray(is));
        }
    }

    /**
     * Every element is checked before any is added, so a refused list adds nothing.
     */
    @Override
    public void addResources(final List<Object> jarFiles) throws IOException {
        for (Object jarFile : jarFiles) {
            // A null element fails this check too, because instanceof is false for null.
            if (!(jarFile instanceof File || jarFile instanceof URL || jarFile instanceof byte[])) {
                throw new IllegalArgumentException("Resource of type "
                        + (jarFile != null ? jarFile.getClass().getName() : null) + " is not a File, URL or byte[].");
            }
        }
        for (Object jarFile : jarFiles) {
            if (jarFile instanceof File) {
                addResource((File) jarFile);
            } else if (jarFile instanceof URL) {
                addResource((URL) jarFile);
            } else {
                addResource((byte[]) jarFile);
            }
        }
    }

    @Override
    public synchronized void unloadResource(final String resource) {
        resources.remove(resource);
        // For an unknown name both removes do nothing and removed is null, so the removeIf below
        // drops nothing.
        DefaultProxyClassLoader removed = proxyClassLoaders.remove(resource);
        // Only classes defined by the dropped proxy loader are forgotten; real classes stay
        // listed.
        loadedClasses.values().removeIf(clazz -> removed != null && clazz.getClassLoader() == removed);
    }

    @Override
    public synchronized void unloadAllClasses() {
        // Real classes are forgotten too, not only proxy ones.
        loadedClasses.clear();
        for (String resource : resources.keySet()) {
            // Each JAR gets a fresh proxy loader built from its stored bytes, so on its next
            // create every proxy class is defined again by a new loader.
            proxyClassLoaders.put(resource, newProxyClassLoader(resources.get(resource)));
        }
    }

    @Override
    public synchronized void unloadClass(final String className) {
        // A name that was never loaded, or is already unloaded, returns at once.
        Class<?> clazz = loadedClasses.remove(className);
        if (clazz == null) {
            return;
        }
        for (Map.Entry<String, DefaultProxyClassLoader> entry : proxyClassLoaders.entrySet()) {
            DefaultProxyClassLoader proxyClassLoader = entry.getValue();
            // A real class matches no proxy loader, so unloading it only drops its name from the
            // list.
            if (clazz.getClassLoader() == proxyClassLoader) {
                // Every other class from the same loader is forgotten as well, because that loader
                // is about to be replaced.
                loadedClasses.values().removeIf(loaded -> loaded.getClassLoader() == proxyClassLoader);
                // setValue replaces the loader in place, so the JAR keeps its position in the
                // search order.
                entry.setValue(newProxyClassLoader(resources.get(entry.getKey())));
            }
        }
    }

    @Override
    public synchronized List<String> getLoadedClassNames() {
        // A copy, so callers cannot change the map.
        return new ArrayList<>(loadedClasses.keySet());
    }

    @Override
    public synchronized List<String> getLoadedResourceNames() {
        return new ArrayList<>(resources.keySet());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAutoProxyEnabled() {
        return autoProxyEnabled;
    }

    @Override
    public void setAutoProxyEnabled(final boolean isAutoProxyEnabled) {
        this.autoProxyEnabled = isAutoProxyEnabled;
    }

    @Override
    public synchronized void unloadAll() {
        // Unlike unloadAllClasses, this drops the JARs themselves, so create falls back to the
        // real class afterwards.
        resources.clear();
        proxyClassLoaders.clear();
        loadedClasses.clear();
    }

    private synchronized void addResource(final String resourceName, final byte[] jarBytes) throws IOException {
        // The loader is built before anything is stored, so bytes that are not a JAR throw
        // IOException and leave the maps unchanged.
        DefaultProxyClassLoader proxyClassLoader = new DefaultProxyClassLoader(jarBytes, classLoader);
        resources.put(resourceName, jarBytes);
        proxyClassLoaders.put(resourceName, proxyClassLoader);
    }

    /**
     * The first added JAR (or the one the qualifier names) that holds the class defines it. Null
     * when no such JAR holds it.
     */
    private synchronized Class<?> loadProxyClass(final String className, final String qualifier) {
        for (Map.Entry<String, DefaultProxyClassLoader> entry : proxyClassLoaders.entrySet()) {
            // A null qualifier tries every JAR in order; otherwise only the entry whose name
            // equals the qualifier is tried.
            if (qualifier == null || qualifier.equals(entry.getKey())) {
                try {
                    Class<?> clazz = entry.getValue().loadClass(className);
                    // For names the JAR lacks, the proxy loader hands back the parent's class.
                    // Such a class is skipped, so the next JAR is tried and the real class path
                    // can take over.
                    if (clazz.getClassLoader() == entry.getValue()) {
                        loadedClasses.put(className, clazz);
                        return clazz;
                    }
                } catch (ProxyClassNotFoundException e) {
                    // Neither the JAR nor the bundle has it: the real class lookup reports it.
                }
            }
        }
        return null;
    }

    private synchronized Class<?> loadRealClass(final String className) {
        try {
            // The class is initialised here; LinkageError covers failures during linking or
            // initialisation.
            Class<?> clazz = Class.forName(className, true, classLoader);
            loadedClasses.put(className, clazz);
            return clazz;
        } catch (ClassNotFoundException | LinkageError e) {
            throw new BundleClassLoaderException("Class " + className + " cannot be loaded by bundle " + name + ".", e);
        }
    }

    private DefaultProxyClassLoader newProxyClassLoader(final byte[] jarBytes) {
        try {
            return new DefaultProxyClassLoader(jarBytes, classLoader);
        } catch (IOException e) {
            // These bytes were already read as a JAR when they were added, so this only fires if
            // they no longer parse.
            throw new BundleClassLoaderException("Resource cannot be read again.", e);
        }
    }

    /**
     * A null arguments array means no arguments. The constructor is the most specific public
     * constructor that takes the arguments, as Java would pick it; where none is most specific,
     * the parameter types pick it.
     */
    private static Object newInstance(final Class<?> clazz, final Object[] arguments, final Class<?>[] parameterTypes) {
        Object[] args = arguments != null ? arguments : new Object[0];
        List<Constructor<?>> candidates = new ArrayList<>();
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                candidates.add(constructor);
            }
        }
        // A candidate wins when every candidate's parameters accept its parameter types. With
        // StringBuilder and 2, only Hello(CharSequence, int) accepts. With "t" and 2, both
        // (String, int) and (CharSequence, int) accept, and (String, int) wins because String fits
        // CharSequence. If two candidates are unrelated, none wins and the result is null.
        Constructor<?> constructor = candidates.stream().filter(candidate -> candidates.stream()
                .allMatch(other -> isAssignable(other.getParameterTypes(), candidate.getParameterTypes()))).findFirst().orElse(null);
        try {
            // Parameter types are used only when no single candidate wins. With one null argument,
            // Hello(String) and Hello(Integer) both accept, and Integer.class picks
            // Hello(Integer); a type list that names no constructor raises NoSuchMethodException,
            // which is wrapped below.
            if (constructor == null && parameterTypes != null) {
                constructor = clazz.getConstructor(parameterTypes);
            } else if (constructor == null) {
                throw new BundleClassLoaderException((candidates.isEmpty() ? "No" : "No single most specific")
                        + " constructor of " + clazz.getName() + " takes the given arguments.");
            }
            // An exception thrown by the constructor arrives wrapped in InvocationTargetException
            // and is wrapped again below.
            return constructor.newInstance(args);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new BundleClassLoaderException("Cannot create an instance of " + clazz.getName() + ".", e);
        }
    }

    private static boolean accepts(final Class<?>[] types, final Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any non-primitive parameter. Otherwise the parameter type is
            // boxed, so the argument 5 (an Integer) fits an int or an Integer parameter, while 1.5
            // fits neither.
            if (args[i] == null ? types[i].isPrimitive() : !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every type in from fits the type at its place in to, so from is as specific.
     */
    private static boolean isAssignable(final Class<?>[] to, final Class<?>[] from) {
        // Both arrays belong to candidates that took the same arguments, so they have the same
        // length.
        for (int i = 0; i < to.length; i++) {
            // Boxing both sides makes int and Integer count as the same type in this comparison.
            if (!wrap(to[i]).isAssignableFrom(wrap(from[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(final Class<?> type) {
        // MethodType.wrap maps a primitive type to its wrapper class, so int becomes Integer;
        // reference types come back unchanged.
        return MethodType.methodType(type).wrap().returnType();
    }

}
