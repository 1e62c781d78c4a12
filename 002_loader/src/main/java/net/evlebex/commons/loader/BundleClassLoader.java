package net.evlebex.commons.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * create(String, Object...) is the one overload documented to skip proxying. The others check for
 * a proxy first. Overload resolution decides which path runs. In a call such as create(name, "x"),
 * the String binds to the qualifier overload, not to a single constructor argument, because String
 * is more specific than Object. To pass one String constructor argument with no qualifier, wrap it
 * as new Object[] {"x"}, which matches create(String, Object...) directly. A call with an Object[]
 * followed by a Class<?>[] picks the parameterTypes overload rather than spreading both arrays as
 * two arguments. A bare null as the only extra argument arrives as a null arguments array, not as
 * one null argument. addResources takes a List<Object>, so the signature alone does not limit
 * which element types a caller can pass.
 */
public interface BundleClassLoader {

    /**
     * Create an instance from class that is on the bundle. Function includes checks for bundle loads that have proxying
     * active. If proxy class for proxied class cannot be found, then real class implementation will be searched with the
     * assumption that there is no proxying for the class.
     * 
     * @param className
     *            Name of the class that is on the bundle.
     * @return Instance of the created class object.
     */
    public Object create(final String className);

    /**
     * Create an instance from object of class that is on the bundle. Proxying will not be used in this case.
     * 
     * @param className
     *            Name of the class that is on the bundle.
     * @param arguments
     *            Constructor arguments.
     * @return Instance of the created class object.
     */
    public Object create(final String className, final Object ... arguments);

    /**
     * Create an instance from class that is on the bundle. Function includes checks for bundle loads that have proxying
     * active. If proxy class for proxied class cannot be found, then real class implementation will be searched with the
     * assumption that there is no proxying for the class.
     * 
     * @param className
     *            Name of the class
     * @param arguments
     *            Constructor arguments.
     * @param parameterTypes
     *            Array of parameter types that are checked if no unambiguous constructor can be found from arguments only.
     * @return Instance of the created class object.
     */
    public Object create(final String className, final Object[] arguments, final Class<?>[] parameterTypes);

    /**
     * Create instance of a class by first checking if proxy class exists with same name and is loaded from module with
     * the same qualifier. Real class implementation is used if no proxy class is found.
     * 
     * @param className
     *            Name of the class that needs to be installed.
     * @param qualifier
     *            Bundle qualifier for proxy class.
     * @param arguments
     *            Constructor arguments.
     * @return Instance of the created class object.
     */
    public Object create(final String className, final String qualifier, final Object ... arguments);

    /**
     * Create instance of a class by first checking if proxy class exists with same name and is loaded from module with
     * the same qualifier. Real class implementation is used if no proxy class is found.
     * 
     * @param className
     *            Name of the class that needs to be installed.
     * @param qualifier
     *            Bundle qualifier for proxy class.
     * @param arguments
     *            Constructor arguments.
     * @param parameterTypes
     *            Array of parameter types that are checked if no unambiguous constructor can be found from arguments only.
     * @return Instance of the created class object.
     */
    public Object create(final String className, final String qualifier, final Object[] arguments, final Class<?>[] parameterTypes);

    /**
     * Add proxy classes to current BundleClassLoader that will use these proxies if proxying is active.
     * 
     * @param jarBytes JAR file that contains proxy class bytes.
     * @throws IOException Is thrown if IO problem occurs when file is read.
     */
    public void addResource(final byte[] jarBytes) throws IOException;

    /**
     * Add proxy classes to current BundleClassLoader that will use these proxies if proxying is active.
     * 
     * @param jarFile JAR file that contains proxy classes.
     * @throws IOException Is thrown if IO problem occurs when file is read.
     */
    public void addResource(final File jarFile) throws IOException;
    
    /**
     * Add proxy classes to current BundleClassLoader that will use these proxies if proxying is active.
     * 
     * @param jarFileUrl JAR file that contains proxy classes.
     * @throws IOException Is thrown if IO problem occurs when file is read.
     */
    public void addResource(final URL jarFileUrl) throws IOException;

    /**
     * Add proxy classes to current BundleClassLoader that will use these proxies if proxying is active.
     * 
     * @param jarFiles List of JAR files that contain proxy classes.
     * @throws IOException Is thrown if IO problem occurs when file is read.
     */
    public void addResources(final List<Object> jarFiles) throws IOException;
    
    /**
     * Unload resource classes that have been added to current Bundle classloader.
     * @param resource Name of the resource that has been added to BundleClassLoader.
     */
    public void unloadResource(final String resource);

    /**
     * Unload all classes that are currently loaded to current BundleClassLoader including the classes that have been
     * created using {@link #create(String)} methods.
     */
    public void unloadAllClasses();

    /**
     * Unload class by name if currently loaded to BundleClassLoader.
     * 
     * @param className Name of the class to unload.
     */
    public void unloadClass(final String className);

    /**
     * Get list of loaded class names currently available for current BundleClassLoader.
     * 
     * @return List of loaded class names.
     */
    public List<String> getLoadedClassNames();

    /**
     * Get list of resource that are currently available for current BundleClassLoader.
     * 
     * @return List of resources in current class loader.
     */
    public List<String> getLoadedResourceNames();

    /**
     * Get name of the BundleClassLoader.
     * 
     * @return name of the bundle class loader.
     */
    public String getName();

    /**
     * Tells whether proxy loading is enabled.
     * 
     * @return <code>true</code> if proxying is active, <code>false</code> if classes are loaded normally.
     */
    public boolean isAutoProxyEnabled();

    /**
     * Set proxy loading to active.
     * 
     * @param isAutoProxyEnabled
     *            <code>true</code> if auto proxying should be used, otherwise <code>false</code>.
     */
    public void setAutoProxyEnabled(final boolean isAutoProxyEnabled);
    
    /**
     * Unload all resources and classes loaded to current BundleClassLoader instance.
     */
    public void unloadAll();

}
