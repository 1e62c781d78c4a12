package net.evlebex.commons.data.manager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.List;

import net.evlebex.commons.data.Data;
import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.MetaData;
import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.enums.EncryptionStrategyEnum;
import net.evlebex.commons.data.exceptions.DataAlreadyExistsException;
import net.evlebex.commons.data.exceptions.DataPersistenceException;

/**
 * Stores data content, metadata and per-data encryption keys under a DataID. Each entry has one
 * DataPersistenceEnum mode. Lookups of the mode return UNKNOWN rather than null when nothing is
 * stored. Create overloads that take a DataTypeEnum generate their own ID and so cannot collide.
 * Only the DataID overloads declare DataAlreadyExistsException. getInstanceId feeds DataID.create,
 * so IDs built by data classes carry the manager's instance id. Getters that take a persistence
 * argument may move the data to that mode as a side effect, so a read can change later
 * getDataPersistenceType results. Write and output-stream calls overwrite existing content. In the
 * in-memory implementation, content becomes visible only when the returned output stream is
 * closed. Changing the encryption strategy after data exists needs a reencryptData call, or older
 * entries stay under the old key.
 */
public interface DataManager {

    /**
     * Changes data persistence type by unlocking data, copying existing data to the new persistence type
     * and deleting old data.
     *
     * @param dataID
     *            unique identifier for the data
     * @param targetPersistence
     *            persistence type for the data
     *
     * @throws DataPersistenceException
     *             when data cannot be changed to the new persistence type
     *
     */
    void changeDataPersistence(DataID dataID, DataPersistenceEnum targetPersistence) throws DataPersistenceException;

    /**
     * Verifies when cache contains data with given data id.
     *
     * @param dataID
     *            unique identifier for the data
     *
     * @return <tt>true</tt> when data exists in cache, otherwise <tt>false</tt>
     */
    boolean contains(DataID dataID);

    /**
     * Creates new data from original content with specific persistence type. After data is
     * created, data is persisted into selected persistence.
     *
     * @param dataID
     *            unique identifier for the data
     * @param content
     *            content for the data
     * @param persistence
     *            type of the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     * @throws DataAlreadyExistsException
     *             when data with given ID already exists
     */
    Data create(DataID dataID, byte[] content, DataPersistenceEnum persistence)
            throws DataPersistenceException, DataAlreadyExistsException;

    /**
     * Creates new data from original content as empty with specific persistence type.
     * After data is created, data is persisted into cache.
     *
     * @param dataID
     *            unique identifier for the data
     * @param persistence
     *            type of the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     * @throws DataAlreadyExistsException
     *             when data with given ID already exists
     */
    Data create(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException;

    /**
     * Creates new data from original content with specific persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataID
     *            unique identifier for the data
     * @param file
     *            file which contains content for the cache
     * @param persistence
     *            type of the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     * @throws DataAlreadyExistsException
     *             when data with given ID already exists
     */
    Data create(DataID dataID, File file, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException;

    /**
     * Creates new data from original content with specific persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataID
     *            unique identifier for the data
     * @param inputStream
     *            input stream which contains content for the cache
     * @param persistence
     *            type of the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     * @throws DataAlreadyExistsException
     *             when data with given ID already exists
     */
    Data create(DataID dataID, InputStream inputStream, DataPersistenceEnum persistence)
            throws DataPersistenceException, DataAlreadyExistsException;

    /**
     * Creates new data from original content with specific persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataID
     *            unique identifier for the data
     * @param text
     *            text to be used as content for the cache
     * @param charset
     *            character set to be used
     * @param persistence
     *            type of the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     * @throws DataAlreadyExistsException
     *             when data with given ID already exists
     */
    Data create(DataID dataID, String text, Charset charset, DataPersistenceEnum persistence)
            throws DataPersistenceException, DataAlreadyExistsException;

    /**
     * Creates new data from original content with specific persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataID
     *            unique identifier for the data
     * @param throwable
     *            an object as a content for the cache
     * @param persistence
     *            type of the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     * @throws DataAlreadyExistsException
     *             when data with given ID already exists
     */
    Data create(DataID dataID, Throwable throwable, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException;

    /**
     * Creates new data from original content with specific persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataType
     *            data type which is wanted to be created
     * @param content
     *            content for the data
     * @param persistence
     *            type for the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     */
    Data create(DataTypeEnum dataType, byte[] content, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Creates new data with specific data type and persistence type but without initial data content.
     * After data is created, data is persisted into cache.
     *
     * @param dataType
     *            data type which is wanted to be created
     * @param persistence
     *            type for the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     */
    Data create(DataTypeEnum dataType, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Creates new data from original content with specific data type and persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataType
     *            data type which is wanted to be created
     * @param file
     *            file which contains content for the cache
     * @param persistence
     *            type for the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     */
    Data create(DataTypeEnum dataType, File file, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Creates new data from original content with specific data type and persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataType
     *            data type which is wanted to be created
     * @param inputStream
     *            input stream which contains content for the cache
     * @param persistence
     *            type for the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     */
    Data create(DataTypeEnum dataType, InputStream inputStream, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Creates new data from original content with specific data type and persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataType
     *            data type which is wanted to be created
     * @param text
     *            text to be used as content for the cache
     * @param charset
     *            character set to be used
     * @param persistence
     *            type for the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     */
    Data create(DataTypeEnum dataType, String text, Charset charset, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Creates new data from original content with specific data type and persistence type. After data is
     * created, data is persisted into cache.
     *
     * @param dataType
     *            data type which is wanted to be created
     * @param throwable
     *            an object as a content for the cache
     * @param persistence
     *            type for the data
     *
     * @return data which was created into the cache
     *
     * @throws DataPersistenceException
     *             when data cannot be created
     */
    Data create(DataTypeEnum dataType, Throwable throwable, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Deletes data from cache and possible from persistent storage(s).
     *
     * @param dataID
     *            unique identifier for the data
     *
     * @throws DataPersistenceException
     *             when data cannot be deleted from cache
     */
    void delete(DataID dataID) throws DataPersistenceException;

    /**
     * Deletes multiple data from cache and possible from persistent storage(s).
     *
     * @param dataIDs
     *            unique identifiers for the data
     *
     * @return number of deleted Data
     *
     * @throws DataPersistenceException
     *             when data cannot be deleted from cache
     */
    int delete(List<DataID> dataIDs) throws DataPersistenceException;

    /**
     * Returns a byte array from the dataID found on cache.
     *
     * @param dataID
     *            unique identifier for the data
     * @param persistence
     *            expected persistence of the data. If data is not persisted in the correct type, this will be changed.
     *
     * @return byte array
     *
     * @throws DataPersistenceException
     *             if data cannot be read from the cache
     */
    byte[] getByteArray(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Returns a data from the dataID found on cache.
     *
     * @param dataID
     *            unique identifier for the data
     *
     * @return cached data
     *
     * @throws DataPersistenceException
     *             if data cannot be read from the cache
     */
    Data getData(DataID dataID) throws DataPersistenceException;

    /**
     * Returns a data from the dataID found on cache.
     *
     * @param dataID
     *            unique identifier for the data
     * @param persistence
     *            expected persistence of the data. If data is not persisted in the correct type, this will be changed.
     *
     * @return cached data
     *
     * @throws DataPersistenceException
     *             if data cannot be read from the cache
     */
    Data getData(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Returns persisted type of the data. Returns unknown type when data is not cached or persisted in any non-cached storage.
     *
     * @param dataID
     *            unique identifier for the data
     *
     * @return persisted type of the data
     */
    DataPersistenceEnum getDataPersistenceType(DataID dataID);

    /**
     * Returns a data size from the dataID found on cache.
     *
     * @param dataID
     *            unique identifier for the data
     *
     * @return length of the data
     */
    long getDataSize(DataID dataID);

    /**
     * Gets encryption strategy in use.
     *
     * @return encryption strategy in use
     */
    EncryptionStrategyEnum getEncryptionStrategy();

    /**
     * Returns an input stream for the data.
     *
     * @param dataID
     *            unique identifier for the data
     * @param persistence
     *            expected persistence of the data. If data is not persisted in the correct type, this will be changed.
     *
     * @return input stream for the data
     *
     * @throws DataPersistenceException
     *             if data cannot be fetched into input stream
     */
    InputStream getInputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Instance ID of the data manager.
     *
     * @return instance id
     */
    int getInstanceId();

    /**
     * Returns an output stream for the data.
     *
     * @param dataID
     *            unique identifier for the data
     * @param persistence
     *            expected persistence of the data. If data is not persisted in the correct type, this will be changed.
     *
     * @return output stream for the data
     *
     * @throws DataPersistenceException
     *             if data cannot be fetched into output stream
     */
    OutputStream getOutputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Returns a list of all data identifiers which exists in persistent storage.
     *
     * @return list of persisted data identifiers
     *
     * @throws DataPersistenceException
     *             if data cannot be fetched
     */
    List<DataID> getPersistedDataIds() throws DataPersistenceException;

    /**
     * Returns a list of data identifiers which exists on selected persistence type.
     *
     * @param persistence
     *            type of the data which identifiers are wanted
     *
     * @return list of persisted data identifiers
     *
     * @throws DataPersistenceException
     *             if data cannot be fetched
     */
    List<DataID> getPersistedDataIds(DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Returns text from the dataID found on cache.
     *
     * @param dataID
     *            unique identifier for the data
     * @param persistence
     *            expected persistence of the data. If data is not persisted in the correct type, this will be changed.
     * @param charset
     *            character set to be used
     *
     * @return cached text
     *
     * @throws DataPersistenceException
     *             if data cannot be read
     */
    String getString(DataID dataID, DataPersistenceEnum persistence, Charset charset) throws DataPersistenceException;

    /**
     * Returns timeout for try lock of locking data.
     *
     * @return timeout in milliseconds
     */
    public long getTryLockTimeout();

    /**
     * Reencrypts data with given identifier with new encryption key.
     *
     * @param dataID
     *            unique identifier for the data
     *
     * @throws DataPersistenceException
     *             if data cannot be reencrypted
     */
    void reencryptData(DataID dataID) throws DataPersistenceException;

    /**
     * Reencrypts encrypted data which are older than current encryption key.
     *
     * @param skipErrors
     *            continues with the other data when some data cannot be reencrypted
     *
     * @throws DataPersistenceException
     *             if some data cannot be reencrypted
     */
    void reencryptData(boolean skipErrors) throws DataPersistenceException;

    /**
     * Reencrypts encrypted data which are older than given timestamp.
     *
     * @param lastUpdated
     *            data which have been encrypted before lastUpdated time stamp
     * @param skipErrors
     *            continues with the other data when some data cannot be reencrypted
     *
     * @throws DataPersistenceException
     *             if some data cannot be reencrypted
     */
    void reencryptData(Instant lastUpdated, boolean skipErrors) throws DataPersistenceException;

    /**
     * Releases lock for a single data manager data entry.
     *
     * @param dataID
     *            unique identifier for the data
     */
    void release(DataID dataID);

    /**
     * Saves meta data in one persistence mode on separate file.
     *
     * @param dataID
     *            unique identifier for the data
     * @param persistence
     *            expected persistence of the data. If data is not persisted in the correct type, this will be changed.
     * @param metaData
     *            meta data to be saved
     */
    void saveMetaData(DataID dataID, DataPersistenceEnum persistence, MetaData metaData);

    /**
     * Sets encryption strategy to be used. If encryption strategy is defined after data manager has started,
     * all encrypted data need to be reencrypted with new encryption key by using reencryptData() method.
     *
     * @param encryptionStrategy
     *            encryption strategy to be used
     */
    void setEncryptionStrategy(EncryptionStrategyEnum encryptionStrategy);

    /**
     * Sets try lock time out for locking data.
     *
     * @param tryLockTimeoutMillis
     *            time out in milliseconds
     */
    void setTryLockTimeout(long tryLockTimeoutMillis);

    /**
     * Writes content data to the dataID found on cache. If data with dataID is already exists in cache, it
     * overrides the existing data.
     *
     * @param dataID
     *            unique identifier for the data
     * @param content
     *            content to be written to cache
     *
     * @throws DataPersistenceException
     *             if data cannot be written to the cache
     */
    void write(DataID dataID, byte[] content, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Writes content data to the dataID found on cache. If data with dataID is already exists in cache, it
     * overrides the existing data.
     *
     * @param dataID
     *            unique identifier for the data
     * @param file
     *            file which contains content for the cache
     *
     * @throws DataPersistenceException
     *             if data cannot be written to the cache
     */
    void write(DataID dataID, File file, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Writes content data to the dataID found on cache. If data with dataID is already exists in cache, it
     * overrides the existing data.
     *
     * @param dataID
     *            unique identifier for the data
     * @param inputStream
     *            input stream which contains content for the cache
     *
     * @throws DataPersistenceException
     *             if data cannot be written to the cache
     */
    void write(DataID dataID, InputStream inputStream, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Writes content data to the dataID found on cache. If data with dataID is already exists in cache, it
     * overrides the existing data.
     *
     * @param dataID
     *            unique identifier for the data
     * @param text
     *            text to be written to cache
     *
     * @throws DataPersistenceException
     *             if data cannot be written to the cache
     */
    void write(DataID dataID, String text, Charset charset, DataPersistenceEnum persistence) throws DataPersistenceException;

    /**
     * Writes content data to the dataID found on cache. If data with dataID is already exists in cache, it
     * overrides the existing data.
     *
     * @param dataID
     *            unique identifier for the data
     * @param throwable
     *            object for the data
     * @param persistence
     *            type for the object data
     *
     * @throws DataPersistenceException
     *             if data cannot be written to the cache
     */
    void write(DataID dataID, Throwable throwable, DataPersistenceEnum persistence) throws DataPersistenceException;

}
