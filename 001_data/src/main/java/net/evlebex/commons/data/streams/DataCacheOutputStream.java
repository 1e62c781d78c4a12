/*
 * Collects written bytes in memory and hands a copy of all of them to the data manager's raw
 * content cache on each flush and on the first close. A write lock, when given, is acquired in the
 * constructor within the timeout and held until close. The data manager must be an
 * AbstractDataManager, because putToCache casts to it.
 */
package net.evlebex.commons.data.streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.manager.AbstractDataManager;
import net.evlebex.commons.data.manager.DataManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCacheOutputStream extends ByteArrayOutputStream {

    private DataID dataID;
    private ReentrantReadWriteLock.WriteLock lock;
    private DataManager dataManager;
    private boolean closed = false;
    private Logger logger;
    
    public DataCacheOutputStream(DataID dataID, DataManager dataManager) throws TimeoutException, InterruptedException {
        this(dataID, dataManager, null, null);
    }
    
    public DataCacheOutputStream(DataID dataID, DataManager dataManager, ReentrantReadWriteLock.WriteLock lock, Long lockTimeout) throws TimeoutException, InterruptedException {
        this.dataID = dataID;
        this.dataManager = dataManager;
        this.lock = lock;
        if (this.lock != null) {
            if (!this.lock.tryLock(resolveLockTimeout(lockTimeout), TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Could not create output stream. Data content was locked by another thread.");
            }
            // Only composite data may be written again; plain data that already has content is
            // refused, and the lock is given back. Without a lock this check is not made.
            if (!dataID.isCompositeData() && dataManager.getDataSize(dataID) > 0) {
                this.lock.unlock();
                throw new UnsupportedOperationException("Could not create output stream. Data already has content and cannot be overwritten");
            }
        }
        logger = LoggerFactory.getLogger(getClass());
    }
    
    @Override
    public void flush() throws IOException {
        // Each flush before close stores a copy of every byte written so far under the same id;
        // after close, flush only reaches the superclass.
        if (!closed) {            
            putToCache();
        }
        super.flush();
    }
    
    @Override
    public void close() throws IOException {
        try {
            if (!closed) {
                putToCache();
            }
            super.close();
        } finally {
            // isHeldByCurrentThread stops a close from a thread that does not own the write lock,
            // such as the finalizer, from calling unlock, which would throw
            // IllegalMonitorStateException. Because the release sits in finally, it still happens
            // when putToCache or super.close throws.
            if (this.lock != null && lock.isHeldByCurrentThread() && !closed) {
                this.lock.unlock();
            }
            this.closed = true;
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        if (!closed) {            
            logger.warn("Data output stream was not closed properly after usage.");
            close();
        }
        super.finalize();
    }
    
    private void putToCache() {
        ((AbstractDataManager) this.dataManager).putRawContentIntoCache(this.dataID, toByteArray());
    }
    
    private long resolveLockTimeout(Long timeout) {
        // A null, zero or negative timeout becomes 60000 ms.
        return (timeout != null && timeout > 0L) ? timeout : 60000L;
    }
}
