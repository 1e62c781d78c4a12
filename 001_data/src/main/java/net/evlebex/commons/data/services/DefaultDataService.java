/*
 * Builds the DataManager this service passes to setDataManager, choosing its class from properties
 * and creating it by reflection. When no manager is supplied, createDataManager resolves the
 * manager class name and instance id. It then builds a cache service and a security service, each
 * from a configurable class name, and passes all four values to the manager's constructor.
 * Reflection failures come out as IllegalArgumentException naming the class that could not be
 * built.
 */
package net.evlebex.commons.data.services;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.manager.FileDataManager;
import net.evlebex.commons.data.manager.InMemoryDataManager;

public class DefaultDataService extends AbstractDataService implements DataService {

    public static final String PROPERTY_DATA_MANAGER_INSTANCE_ID = "evlebex.data.manager.instanceId";
    public static final String PROPERTY_DATA_MANAGER_NAME = "evlebex.data.manager.name";
    public static final String PROPERTY_DATA_MANAGER_CACHE_SERVICE_NAME = "evlebex.data.manager.cache.name";
    public static final String PROPERTY_DATA_MANAGER_SECURITY_SERVICE_NAME = "evlebex.data.manager.security.name";

    public static final String FILE_DATA_MANAGER = "file";
    public static final String IN_MEMORY_DATA_MANAGER = "in-memory";

    public DefaultDataService() {
        // The cast picks the Properties constructor, since a bare null would match both the
        // Properties and DataManager overloads.
        this((Properties) null);
    }

    public DefaultDataService(Properties properties) {
        super(properties);
        setDataManager(createDataManager(properties));
    }

    public DefaultDataService(DataManager dataManager) {
        // A null manager is replaced by one whose manager, cache and security constructors receive
        // null properties.
        setDataManager(dataManager != null ? dataManager : createDataManager());
    }

    public DefaultDataService(DataManager dataManager, Properties properties) {
        super(properties);
        setDataManager(dataManager != null ? dataManager : createDataManager(properties));
    }

    protected DataManager createDataManager() {
        return createDataManager(null);
    }

    @SuppressWarnings({ "unchecked" })
    protected DataManager createDataManager(Properties properties) {
        String className = resolveDataManagerClass();

        try {
            // The class must have a public constructor taking exactly (int, DataCacheService,
            // DataSecurityService, Properties), because Class.getConstructor only finds public
            // ones.
            Constructor<DataManager> constructor = (Constructor<DataManager>) getConstructor(className, int.class, DataCacheService.class, DataSecurityService.class, Properties.class);
            // Arguments are evaluated left to right: id, then cache service, then security
            // service. An IllegalArgumentException from either service builder is caught below and
            // rewrapped with the manager's class name, with the service error kept as its cause.
            return constructor.newInstance(resolveInstanceId(), createDataCacheService(properties), createDataSecurityService(properties), properties);
        } catch ( NoSuchMethodException | SecurityException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
            throw new IllegalArgumentException("Failed to create new data manager instance from class " + className + ".", e);
        }
    }

    @SuppressWarnings("unchecked")
    protected DataCacheService createDataCacheService(Properties properties) {
        // The cache class must have a public constructor taking one Properties, which receives the
        // properties given here, possibly null.
        String className = getProperty(PROPERTY_DATA_MANAGER_CACHE_SERVICE_NAME, SimpleInMemoryDataCacheService.class.getName());

        try {
            Constructor<DataCacheService> constructor = (Constructor<DataCacheService>) getConstructor(className, Properties.class);
            return constructor.newInstance(properties);
        } catch ( NoSuchMethodException | SecurityException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
            throw new IllegalArgumentException("Failed to create new cache service instance from class " + className + ".", e);
        }
    }

    @SuppressWarnings("unchecked")
    protected DataSecurityService createDataSecurityService(Properties properties) {
        // A SimpleDataSecurityService constructor that fails on bad key settings throws
        // SecurityException, which reflection delivers here as InvocationTargetException.
        String className = getProperty(PROPERTY_DATA_MANAGER_SECURITY_SERVICE_NAME, SimpleDataSecurityService.class.getName());

        try {
            Constructor<DataSecurityService> constructor = (Constructor<DataSecurityService>) getConstructor(className, Properties.class);
            return constructor.newInstance(properties);
        } catch ( NoSuchMethodException | SecurityException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
            throw new IllegalArgumentException("Failed to create new security service instance from class " + className + ".", e);
        }
    }

    private Constructor<?> getConstructor(String className, Class<?>... parameterTypes)
            throws NoSuchMethodException, ClassNotFoundException {
        // Every caller here passes at least one type, so this no-argument branch is not reached by
        // them.
        if ( parameterTypes == null || parameterTypes.length <= 0 ) {
            return Class.forName(className).getConstructor();
        }

        return Class.forName(className).getConstructor(parameterTypes);
    }

    private String resolveDataManagerClass() {
        String className = null;
        String name = getProperty(PROPERTY_DATA_MANAGER_NAME, null);

        // The name is either one of the two short names or a fully qualified class name. For
        // example "file" gives FileDataManager, and an unset name gives InMemoryDataManager.
        if ( FILE_DATA_MANAGER.equals(name) ) {
            className = FileDataManager.class.getName();
        } else if ( IN_MEMORY_DATA_MANAGER.equals(name) ) {
            className = InMemoryDataManager.class.getName();
        } else {
            className = getProperty(PROPERTY_DATA_MANAGER_NAME, InMemoryDataManager.class.getName());
        }

        return className;
    }

    private int resolveInstanceId() {
        int instanceId = 0;

        try {
            // "7" yields 7, while an unparsable value such as "x" logs a warning and keeps 0
            // instead of failing construction.
            instanceId = Integer.parseInt(getProperty(PROPERTY_DATA_MANAGER_INSTANCE_ID, "0"));
        } catch ( NumberFormatException e ) {
            logger.warn("Failed to parse instance ID value from property '{}'", PROPERTY_DATA_MANAGER_INSTANCE_ID);
        }

        return instanceId;
    }
}
