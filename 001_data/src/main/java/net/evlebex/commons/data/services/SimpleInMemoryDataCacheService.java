/*
 * Keeps two bounded in-memory caches keyed by DataID: one holds Data objects and one holds raw
 * content. Each is an LRUMap that drops its least recently used entry once full. Every value is
 * wrapped with a last-access time, which is set on put and refreshed on each get. A background
 * task, run at a fixed rate, removes entries whose last access is older than the time to live.
 * Every read, write, clear and scan of a map synchronizes on that map, so the two caches lock
 * independently. Capacity, lifetime and scan interval come from properties given in seconds, or
 * from the package-private constructor's arguments.
 */
package net.evlebex.commons.data.services;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import net.evlebex.commons.data.Data;
import net.evlebex.commons.data.DataID;

import org.apache.commons.collections4.OrderedMapIterator;
import org.apache.commons.collections4.map.LRUMap;

public class SimpleInMemoryDataCacheService extends AbstractService implements DataCacheService {

    public static final String PROPERTY_CACHE_ELEMENTS = "evlebex.data.manager.cache.maxElements";

    public static final String PROPERTY_CACHE_SCAN_INTERVAL = "evlebex.data.manager.cache.scanInterval";

    public static final String PROPERTY_CACHE_TIME_TO_LIVE = "evlebex.data.manager.cache.timeToLive";

    private static final String DEFAULT_MAX_CONTENT_ELEMENTS = "1000";

    private static final String DEFAULT_SCAN_INTERVAL_SECONDS = "60";

    private static final String DEFAULT_TIME_TO_LIVE_SECONDS = "60";

    /**
     * The scan threads are daemons, so a program that uses the cache can still end.
     */
    private static final ThreadFactory DAEMON_THREAD_FACTORY = runnable -> {
        // All scanner threads share this name, whichever cache instance started them.
        Thread thread = new Thread(runnable, "data-cache-scanner");
        thread.setDaemon(true);
        return thread;
    };

    /**
     * A scan drops an entry once the current time exceeds its last access plus this value. For
     * example, with an entry last accessed at 1 s, a 60 s lifetime and scans at 60 s and 120 s: at
     * 60 s the test 60 > 61 is false, and at 120 s the entry goes, so an entry can outlive its
     * lifetime by up to one scan interval.
     */
    private long timeToLiveMillis;

    /**
     * Data cache whose values are wrappers around Data; every access, including the scanner's,
     * holds this map's own monitor.
     */
    private LRUMap<Object, Object> cacheDataMap;

    /**
     * Content cache with the same capacity as the data map but its own lock, so content operations
     * never wait on data operations.
     */
    private LRUMap<Object, Object> cacheContentMap;

    private class SimpleInMemoryCacheWrapper {

        /**
         * Set when the wrapper is created, so a put, which always makes a new wrapper, restarts an
         * entry's lifetime; the getters refresh it while holding the map's lock.
         */
        private long lastAccessed = System.currentTimeMillis();
        private Object value;

        SimpleInMemoryCacheWrapper(Object value) {
            this.value = value;
        }
    }

    /**
     * Expiry pass that locks each map in turn, never both at once, so a get or put on one map is
     * blocked only while that map is being scanned.
     */
    private class CacheScanner implements Runnable {

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            synchronized (cacheDataMap) {
                // Removing through the map iterator lets entries be deleted mid-iteration without
                // a ConcurrentModificationException.
                OrderedMapIterator<Object, Object> iter = cacheDataMap.mapIterator();
                while (iter.hasNext()) {
                    iter.next();
                    SimpleInMemoryCacheWrapper wrapper = (SimpleInMemoryCacheWrapper) iter.getValue();
                    if (wrapper != null && now > (timeToLiveMillis + wrapper.lastAccessed)) {
                        iter.remove();
                    }
                }
            }
            synchronized (cacheContentMap) {
                OrderedMapIterator<Object, Object> iter = cacheContentMap.mapIterator();
                while (iter.hasNext()) {
                    iter.next();
                    SimpleInMemoryCacheWrapper wrapper = (SimpleInMemoryCacheWrapper) iter.getValue();
                    if (wrapper != null && now > (timeToLiveMillis + wrapper.lastAccessed)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    public SimpleInMemoryDataCacheService() {
        this(null);
    }

    public SimpleInMemoryDataCacheService(Properties properties) {
        super(properties);
        // Integer.parseInt throws NumberFormatException for non-numeric property values, and
        // LRUMap rejects a size below 1, so a bad setting makes construction fail.
        this.timeToLiveMillis = secondsToMillis(Integer.parseInt(getProperty(PROPERTY_CACHE_TIME_TO_LIVE,
                DEFAULT_TIME_TO_LIVE_SECONDS)));
        long scanIntervalMillis = secondsToMillis(Integer.parseInt(getProperty(
                PROPERTY_CACHE_SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL_SECONDS)));
        this.cacheDataMap = new LRUMap<>(Integer.parseInt(getProperty(PROPERTY_CACHE_ELEMENTS,
                DEFAULT_MAX_CONTENT_ELEMENTS)));
        this.cacheContentMap = new LRUMap<>(Integer.parseInt(getProperty(PROPERTY_CACHE_ELEMENTS,
                DEFAULT_MAX_CONTENT_ELEMENTS)));
        CacheScanner scanner = new CacheScanner();
        // Each instance starts its own daemon scheduler thread. The first scan runs one interval
        // after construction, then once every interval.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(DAEMON_THREAD_FACTORY);
        // scheduleAtFixedRate rejects a period of zero or less, so a scan interval of 0 seconds
        // throws IllegalArgumentException here.
        executorService.scheduleAtFixedRate(scanner, scanIntervalMillis, scanIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Arguments are in seconds; any that is zero or negative falls back to the same property key
     * and default as the public constructor.
     */
    SimpleInMemoryDataCacheService(int maxElements, int timeToLive, int scanInterval) {
        super(null);
        this.timeToLiveMillis = timeToLive > 0 ? secondsToMillis(timeToLive) : secondsToMillis(Integer.parseInt(
                getProperty(PROPERTY_CACHE_TIME_TO_LIVE, DEFAULT_TIME_TO_LIVE_SECONDS)));
        long scanIntervalMillis = scanInterval > 0 ? secondsToMillis(scanInterval) : secondsToMillis(Integer.parseInt(
                getProperty(PROPERTY_CACHE_SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL_SECONDS)));
        this.cacheDataMap = new LRUMap<>(
                maxElements > 0 ? maxElements : Integer.parseInt(getProperty(PROPERTY_CACHE_ELEMENTS,
                        DEFAULT_MAX_CONTENT_ELEMENTS)));
        this.cacheContentMap = new LRUMap<>(
                maxElements > 0 ? maxElements : Integer.parseInt(getProperty(PROPERTY_CACHE_ELEMENTS,
                        DEFAULT_MAX_CONTENT_ELEMENTS)));
        CacheScanner scanner = new CacheScanner();
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(DAEMON_THREAD_FACTORY);
        executorService.scheduleAtFixedRate(scanner, scanIntervalMillis, scanIntervalMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public long getMaxBytes() {
        // There is no byte limit; only the element count bounds this cache.
        return Long.MAX_VALUE;
    }

    @Override
    public int getMaxElements() {
        // Both maps are built with the same capacity, so the data map's value stands for both.
        return this.cacheDataMap.maxSize();
    }

    @Override
    public void putContent(DataID id, Object content) {
        synchronized (cacheContentMap) {
            // A put into a full map evicts its least recently used entry; putting an existing id
            // again replaces the wrapper and its access time.
            this.cacheContentMap.put(id, new SimpleInMemoryCacheWrapper(content));
        }
    }

    @Override
    public void putData(Data data) {
        synchronized (this.cacheDataMap) {
            this.cacheDataMap.put(data.getDataID(), new SimpleInMemoryCacheWrapper(data));
        }
    }

    @Override
    public Object getContent(DataID id) {
        synchronized (this.cacheContentMap) {
            // LRUMap.get also moves the entry to most recently used, so a hit guards it against
            // both eviction and expiry.
            SimpleInMemoryCacheWrapper wrapper = (SimpleInMemoryCacheWrapper) this.cacheContentMap.get(id);
            if (wrapper != null) {
                wrapper.lastAccessed = System.currentTimeMillis();
                return wrapper.value;
            }
            return null;
        }
    }

    @Override
    public Data getData(DataID id) {
        synchronized (this.cacheDataMap) {
            SimpleInMemoryCacheWrapper wrapper = (SimpleInMemoryCacheWrapper) this.cacheDataMap.get(id);
            if (wrapper != null) {
                wrapper.lastAccessed = System.currentTimeMillis();
                return (Data) wrapper.value;
            }
            return null;
        }
    }

    @Override
    public void removeContent(DataID id) {
        synchronized (this.cacheContentMap) {
            this.cacheContentMap.remove(id);
        }
    }

    @Override
    public void removeData(DataID id) {
        synchronized (this.cacheDataMap) {
            this.cacheDataMap.remove(id);
        }
    }

    @Override
    public boolean containsContent(DataID id) {
        synchronized (this.cacheContentMap) {
            // Unlike get, containsKey neither refreshes the access time nor changes the LRU order,
            // so a true answer does not keep the entry alive.
            return this.cacheContentMap.containsKey(id);
        }
    }

    @Override
    public boolean containsData(DataID id) {
        synchronized (this.cacheDataMap) {
            return this.cacheDataMap.containsKey(id);
        }
    }

    @Override
    public void clearContentCache() {
        synchronized (cacheContentMap) {
            // Empties the map entry by entry under its lock; the capacity stays as built.
            OrderedMapIterator<Object, Object> iter = cacheContentMap.mapIterator();
            while (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }
    }

    @Override
    public void clearDataCache() {
        synchronized (cacheDataMap) {
            OrderedMapIterator<Object, Object> iter = cacheDataMap.mapIterator();
            while (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }
    }

    private long secondsToMillis(int seconds) {
        // The multiplication is done in long so large values do not overflow int: 3,000,000 s
        // gives 3,000,000,000 ms, which is beyond int's range.
        return 1000L * seconds;
    }
}
