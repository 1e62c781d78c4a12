/*
 * Keeps all managed data in process memory by implementing the AbstractDataManager storage hooks
 * over synchronized maps keyed by DataID. Writes go to byte buffers that publish into the maps
 * only when closed, so nothing is stored until the caller closes the stream. Reads wrap the stored
 * array in a fresh ByteArrayInputStream, and deletes remove map entries.
 */
package net.evlebex.commons.data.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.MetaData;
import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.services.DataCacheService;
import net.evlebex.commons.data.services.DataSecurityService;

import org.apache.commons.io.IOUtils;

public class InMemoryDataManager extends AbstractDataManager implements DataManager {

    /**
     * storageDataExists and getStorageDataSize treat a key here as meaning the data exists; there
     * is one entry per ID, whatever its persistence mode.
     */
    private final Map<DataID, byte[]> contentMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<DataID, byte[]> encryptionKeyMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<DataID, MetaData> metaDataMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the persistence mode recorded when each data write is closed; getPersistedDataIds
     * lists IDs from this map alone.
     */
    private final Map<DataID, DataPersistenceEnum> persistenceMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<DataID, Instant> contentLastModifiedMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Buffers a whole data write in memory, then publishes it on close together with the
     * persistence mode the stream was opened for.
     */
    class InMemoryDataOutputStream extends ByteArrayOutputStream {

        private DataID dataID;
        private DataPersistenceEnum persistence;

        InMemoryDataOutputStream(DataID dataID, DataPersistenceEnum persistence) {
            this.dataID = dataID;
            this.persistence = persistence;
        }

        @Override
        public void close() throws IOException {
            flush();
            // toByteArray gives the map a copy, so bytes written after close leave the stored
            // entry unchanged; closing again stores the current buffer with a new timestamp.
            contentMap.put(dataID, toByteArray());
            persistenceMap.put(dataID, persistence);
            contentLastModifiedMap.put(dataID, Instant.now());
        }

    }

    /**
     * Buffers encryption key bytes the same way, but close updates only encryptionKeyMap and
     * records no timestamp.
     */
    class InMemoryEncryptionKeyOutputStream extends ByteArrayOutputStream {

        private DataID dataID;

        InMemoryEncryptionKeyOutputStream(DataID dataID) {
            this.dataID = dataID;
        }

        @Override
        public void close() throws IOException {
            flush();
            encryptionKeyMap.put(dataID, toByteArray());
        }

    }

    /**
     * Uses instance id 0 and passes null for the cache service, security service and properties.
     */
    public InMemoryDataManager() {
        this(0);
    }

    public InMemoryDataManager(int instanceId) {
        this(instanceId, null, null);
    }

    public InMemoryDataManager(int instanceId, DataCacheService cacheService) {
        this(instanceId, cacheService, null);
    }

    public InMemoryDataManager(int instanceId, DataCacheService cacheService, DataSecurityService securityService) {
        this(instanceId, cacheService, securityService, null);
    }

    public InMemoryDataManager(int instanceId, DataCacheService cacheService, DataSecurityService securityService, Properties properties) {
        super(instanceId, cacheService, securityService, properties);
    }

    public InMemoryDataManager(Properties properties) {
        this(0, null, null, properties);
    }

    @Override
    public List<DataID> getPersistedDataIds(DataPersistenceEnum persistence) throws DataPersistenceException {
        // Matching is by exact equality, so ENCRYPTED returns an ID stored as ENCRYPTED but not
        // one stored as CACHED_ENCRYPTED. A null mode returns every ID that has a recorded mode,
        // and each call builds a new list.
        if (persistence != null) {
            return persistenceMap.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(persistence))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
        return persistenceMap.keySet().stream().collect(Collectors.toList());
    }

    @Override
    protected void changeStorageDataPersistence(DataID dataID, DataPersistenceEnum currentPersistence, DataPersistenceEnum targetPersistence)
            throws DataPersistenceException {
        // Copies the data, read in its current mode, into an output stream for the target mode
        // under the same ID. The output closes first, and any IOException, including one thrown on
        // close, becomes a DataPersistenceException.
        try (InputStream is = getInputStream(dataID, currentPersistence);
                OutputStream os = getPersistentDataOutputStream(dataID, targetPersistence)) {
            IOUtils.copy(is, os);
        } catch (IOException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
    }

    @Override
    protected void deleteStorageData(DataID dataID) throws DataPersistenceException {
        // Encryption key bytes stay here; deleteStorageEncryptionKey removes them.
        persistenceMap.remove(dataID);
        contentMap.remove(dataID);
        metaDataMap.remove(dataID);
    }

    @Override
    protected void deleteStorageEncryptionKey(DataID dataID) throws DataPersistenceException {
        encryptionKeyMap.remove(dataID);
    }

    @Override
    protected void deleteStorageMetaData(DataID dataID) {
        metaDataMap.remove(dataID);
    }

    @Override
    protected Instant getDataPersistenceEntryLastModifiedTime(DataID dataID) {
        // Falls back to the superclass when no data write for this ID has been closed yet.
        return contentLastModifiedMap.containsKey(dataID) ? contentLastModifiedMap.get(dataID)
                : super.getDataPersistenceEntryLastModifiedTime(dataID);
    }

    @Override
    protected InputStream getStorageDataInputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
        // The persistence argument is not consulted, and each call returns an independent stream,
        // so reading never consumes the entry.
        if (contentMap.containsKey(dataID)) {
            return new ByteArrayInputStream(contentMap.get(dataID));
        }
        throw new DataPersistenceException("Data content does not exists.");
    }

    @Override
    protected OutputStream getStorageDataOutputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
        // Returns a new empty buffer on each call; the content map changes only when that buffer
        // is closed.
        return new InMemoryDataOutputStream(dataID, persistence);
    }

    @Override
    protected DataPersistenceEnum getStorageDataPersistenceType(DataID dataID) {
        return persistenceMap.containsKey(dataID) ? persistenceMap.get(dataID) : DataPersistenceEnum.UNKNOWN;
    }

    @Override
    protected long getStorageDataSize(DataID dataID) {
        // Returns -1 for a missing entry, which sets it apart from 0 for stored empty content.
        return contentMap.containsKey(dataID) ? contentMap.get(dataID).length : -1L;
    }

    @Override
    protected InputStream getStorageEncryptionKeyInputStream(DataID dataID) throws DataPersistenceException {
        if (encryptionKeyMap.containsKey(dataID)) {
            return new ByteArrayInputStream(encryptionKeyMap.get(dataID));
        }
        throw new DataPersistenceException("Encrytion key content does not exists.");
    }

    @Override
    protected OutputStream getStorageEncryptionKeyOutputStream(DataID dataID) {
        return new InMemoryEncryptionKeyOutputStream(dataID);
    }

    @Override
    protected MetaData getStorageMetaData(DataID dataID) {
        // Returns null when no metadata was stored; otherwise it returns the stored object itself.
        return metaDataMap.get(dataID);
    }

    @Override
    protected void reencryptStorageData(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
        // Reads the stored bytes (decompressed first, as the cipher text is compressed), decrypts
        // them with the inactive cipher and writes them back in the same persistence mode. The new
        // bytes replace the entry only when the output closes.
        try (InputStream stored = getStorageDataInputStream(dataID, persistence);
                InputStream is = getDataSecurityService().getInactiveCipherInputStream(persistence.isCompressed() ? new GZIPInputStream(stored) : stored);
                OutputStream os = getPersistentDataOutputStream(dataID, persistence)) {
            // stored reads the array it fetched when opened, and closing an
            // InMemoryDataOutputStream puts a new array into the map, so replacing the entry does
            // not disturb the read.
            IOUtils.copy(is, os);
        } catch (IOException e) {
            // If the stored bytes are not in GZIP format, the GZIPInputStream constructor throws
            // an IOException, which is reported here.
            throw new DataPersistenceException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new DataPersistenceException(
                    String.format("dataid=%s, message=Failed to create decrypted input stream., reason=%s", dataID.toString(), e.getMessage()), e);
        }
    }

    @Override
    protected void reencryptStorageEncryptionKey(DataID dataID) throws DataPersistenceException {
        // Reads the key bytes through getInactiveCipherInputStream and writes them through
        // getCipherOutputStream into a new InMemoryEncryptionKeyOutputStream, whose close replaces
        // the key entry; a missing key fails before the copy starts.
        try (InputStream is = getDataSecurityService().getInactiveCipherInputStream(getStorageEncryptionKeyInputStream(dataID));
                OutputStream os = getDataSecurityService().getCipherOutputStream(getStorageEncryptionKeyOutputStream(dataID))) {
            IOUtils.copy(is, os);
        } catch (IOException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new DataPersistenceException(
                    String.format("dataid=%s, message=Failed to create decrypted input stream., reason=%s", dataID.toString(), e.getMessage()), e);
        }
    }

    @Override
    protected boolean storageDataExists(DataID dataID) {
        // Only content counts, so an ID that has metadata or a key but no content is reported as
        // absent.
        return contentMap.containsKey(dataID);
    }

    @Override
    protected void storeMetaData(DataID dataID, MetaData metaData) {
        metaDataMap.put(dataID, metaData);
    }

    @Override
    protected boolean uniqiueEncryptionKeyExists(DataID dataID) {
        return encryptionKeyMap.containsKey(dataID);
    }

}
