/*
 * Serves a byte array as an input stream while holding a read lock on the cached content, taken in
 * the constructor and released on close. If a lock is given and cannot be had within the timeout,
 * construction fails with TimeoutException, so a caller that gets a stream holds the lock until it
 * closes it.
 */
package net.evlebex.commons.data.streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCacheInputStream extends ByteArrayInputStream {

    private ReentrantReadWriteLock.ReadLock lock;
    
    private boolean closed = false;
    
    private Logger logger;
    
    public DataCacheInputStream(byte[] buf, ReentrantReadWriteLock.ReadLock lock, Long lockTimeout) throws TimeoutException, InterruptedException {
        super(buf);
        this.lock = lock;
        if (this.lock != null) {
            if (!this.lock.tryLock(resolveLockTimeout(lockTimeout), TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Could not create input stream. Data content was write locked by another thread.");
            }
        }
        logger = LoggerFactory.getLogger(getClass());
    }
    
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The closed flag makes only the first close release the read lock, so repeated closes
            // never unlock one hold too many.
            if ((this.lock != null) && (!this.closed)) {                
                this.lock.unlock();
            }
            this.closed = true;
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        if (!closed) {
            logger.warn("Data input stream was not closed properly after usage.");
            close();
        }
        super.finalize();
    }
    
    private long resolveLockTimeout(Long timeout) {
        // A null, zero or negative timeout becomes 60000 ms, one minute.
        return (timeout != null && timeout > 0L) ? timeout : 60000L;
    }
}
