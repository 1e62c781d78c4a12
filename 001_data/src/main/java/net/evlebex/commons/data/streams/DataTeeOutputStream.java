package net.evlebex.commons.data.streams;

import java.io.OutputStream;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.manager.DataManager;

import org.apache.commons.io.output.TeeOutputStream;

/**
 * Writes the same bytes to the cache stream and to the storage stream, and locks the data for
 * writing just as DataOutputStream does. Closing closes both streams and releases the lock.
 */
public class DataTeeOutputStream extends DataOutputStream {

    public DataTeeOutputStream(OutputStream cache, OutputStream branch, DataID dataID, DataManager dataManager,
            ReentrantReadWriteLock.WriteLock lock, Long lockTimeout) throws TimeoutException, InterruptedException {
        super(new TeeOutputStream(cache, branch), dataID, dataManager, lock, lockTimeout);
    }

}
