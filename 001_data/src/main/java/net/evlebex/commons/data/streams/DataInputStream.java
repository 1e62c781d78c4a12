/*
 * Passes every read through to the wrapped stream and ties any Lock to the stream's lifetime: the
 * constructor waits up to the timeout for the lock, and close gives it back.
 */
package net.evlebex.commons.data.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.input.ProxyInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces an input stream and locks the data for reading. The data lock is released after the stream is closed.
 *
 */
public class DataInputStream extends ProxyInputStream {
    
    private Lock lock;
    
    private boolean closed = false;
    
    private Logger logger;
    
    public DataInputStream(InputStream proxy, Lock lock, Long lockTimeout) throws TimeoutException, InterruptedException {
        super(proxy);
        this.lock = lock;
        if (this.lock != null) {
            if (!this.lock.tryLock(resolveLockTimeout(lockTimeout), TimeUnit.MILLISECONDS)) {
                // On timeout, the wrapped stream is left as it was, and the caller still owns it.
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
            // Only the first close unlocks, and it does so even when the wrapped stream's close
            // throws, since the release sits in finally.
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
        // A null, zero or negative timeout becomes 60000 ms.
        return (timeout != null && timeout > 0L) ? timeout : 60000L;
    }
}
