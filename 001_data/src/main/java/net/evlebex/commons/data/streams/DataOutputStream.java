/*
 * Delegates writes to a wrapped stream while holding a write lock taken in the constructor. If the
 * lock cannot be taken within the timeout, or the data is not composite and already has content,
 * the constructor tries to close the wrapped stream before throwing. When the constructor
 * succeeds, close releases the lock once.
 */
package net.evlebex.commons.data.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.manager.DataManager;

import org.apache.commons.io.output.ProxyOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces an output stream and locks the data for writing. The data lock is released after the stream is closed.
 *
 */
public class DataOutputStream extends ProxyOutputStream {
    
    private ReentrantReadWriteLock.WriteLock lock;
    
    private boolean closed = false;
    
    private Logger logger;
    
    /**
     * With no lock, dataID and dataManager are never consulted, so nulls are accepted.
     */
    DataOutputStream(OutputStream proxy) throws TimeoutException, InterruptedException {
        this(proxy, null, null, null, null);
    }
    
    public DataOutputStream(OutputStream proxy, DataID dataID, DataManager dataManager, ReentrantReadWriteLock.WriteLock lock, Long lockTimeout) throws TimeoutException, InterruptedException {
        super(proxy);
        this.lock = lock;
        // The logger is assigned before locking so that closeUnderlyingStream can log failures
        // during a refused construction.
        logger = LoggerFactory.getLogger(getClass());
        if (this.lock != null) {
            if (!this.lock.tryLock(resolveLockTimeout(lockTimeout), TimeUnit.MILLISECONDS)) {
                closeUnderlyingStream();
                throw new TimeoutException("Could not create output stream. Data content was locked by another thread.");
            }
            // Only composite data may be written again; plain data with existing content is
            // refused, and the lock is given back.
            if (!dataID.isCompositeData() && dataManager.getDataSize(dataID) > 0) {
                closeUnderlyingStream();
                this.lock.unlock();
                throw new UnsupportedOperationException("Could not create output stream. Data already has content and cannot be overwritten");
            }
        }
    }
    
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The ownership check keeps a close from another thread, such as the finalizer, from
            // calling unlock and getting IllegalMonitorStateException; the closed flag limits the
            // release to one.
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
    
    private void closeUnderlyingStream() {
        try {
            // This calls ProxyOutputStream.close directly and skips this class's close, so no
            // unlock is attempted here. Errors are logged rather than thrown, which lets the
            // timeout or overwrite exception reach the caller.
            super.close();
        } catch (Exception e) {
            logger.error("Failed to close underlying output stream.", e);
        }
    }
    
    private long resolveLockTimeout(Long timeout) {
        // A null, zero or negative timeout becomes 60000 ms.
        return (timeout != null && timeout > 0L) ? timeout : 60000L;
    }
}
