/*
 * A capacity-two cache is filled past its limit after one read and must evict the unread entry.
 * Data a manager caches is held as the same object and is removed by clearDataCache. A cache built
 * with one-second settings must lose an idle entry within five seconds, and any thread named
 * data-cache-scanner must be a daemon.
 */
package net.evlebex.commons.data.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.evlebex.commons.data.Data;
import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.manager.InMemoryDataManager;

import org.junit.jupiter.api.Test;

/**
 * The cache keeps at most maxElements entries, least recently used first out, and drops
 * entries idle past their time to live.
 */
class SimpleInMemoryDataCacheServiceTest {

    private static DataID id() {
        return DataID.create(1, net.evlebex.commons.data.enums.DataTypeEnum.BYTE);
    }

    @Test
    void leastRecentlyUsedLeavesFirst() throws Exception {
        SimpleInMemoryDataCacheService cache = new SimpleInMemoryDataCacheService(2, 60, 60);
        DataID a = id();
        DataID b = id();
        DataID c = id();
        cache.putContent(a, "a");
        cache.putContent(b, "b");
        // Reading a makes b the least recently used, so adding c evicts b, not a.
        assertEquals("a", cache.getContent(a));
        cache.putContent(c, "c");
        assertFalse(cache.containsContent(b));
        assertTrue(cache.containsContent(a) && cache.containsContent(c));
        assertEquals(2, cache.getMaxElements());

        // A CACHED item made through a manager built on this cache goes into it, and assertSame
        // shows the object itself is held.
        Data data = new DefaultDataService(new InMemoryDataManager(1, cache)).createByteData(new byte[] { 1 },
                DataPersistenceEnum.CACHED);
        assertSame(data, cache.getData(data.getDataID()));
        cache.clearDataCache();
        assertNull(cache.getData(data.getDataID()));
    }

    @Test
    void idleEntriesExpireAtTheNextScan() throws Exception {
        SimpleInMemoryDataCacheService cache = new SimpleInMemoryDataCacheService(10, 1, 1);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("data-cache-scanner")).allMatch(Thread::isDaemon));
        DataID id = id();
        cache.putContent(id, "x");
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms up to a five-second deadline, so the test waits for the background
        // removal instead of a fixed delay.
        while (cache.containsContent(id) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(cache.containsContent(id));
    }
}
