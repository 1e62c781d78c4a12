/*
 * Implements the storage-independent half of a data manager: creating, reading, writing,
 * re-encrypting, changing the persistence of and deleting data items keyed by DataID, while
 * subclasses supply raw storage access through the abstract storage methods. Reads look in the
 * data cache service first, then fall back to storage, and decode stored bytes by wrapping them in
 * GZIP and cipher streams picked from the persistence type. Writes build the matching encoding
 * chain and, for cached persistent types, tee the bytes into the cache as well. Each DataID gets
 * its own fair read/write lock from a shared map, used with a configurable timeout, and release
 * drops that lock together with the cached content and object. Content can be written only while
 * the data is empty or of unknown size, except for composite data.
 */
package net.evlebex.commons.data.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKey;

import net.evlebex.commons.data.ByteData;
import net.evlebex.commons.data.ByteDataImpl;
import net.evlebex.commons.data.CompositeData;
import net.evlebex.commons.data.CompositeDataImpl;
import net.evlebex.commons.data.Data;
import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.HTMLData;
import net.evlebex.commons.data.HTMLDataImpl;
import net.evlebex.commons.data.JSONData;
import net.evlebex.commons.data.JSONDataImpl;
import net.evlebex.commons.data.MetaData;
import net.evlebex.commons.data.MetaDataImpl;
import net.evlebex.commons.data.ObjectData;
import net.evlebex.commons.data.ObjectDataImpl;
import net.evlebex.commons.data.TextData;
import net.evlebex.commons.data.TextDataImpl;
import net.evlebex.commons.data.XMLData;
import net.evlebex.commons.data.XMLDataImpl;
import net.evlebex.commons.data.XMLNSData;
import net.evlebex.commons.data.XMLNSDataImpl;
import net.evlebex.commons.data.YAMLData;
import net.evlebex.commons.data.YAMLDataImpl;
import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.enums.EncryptionStrategyEnum;
import net.evlebex.commons.data.exceptions.DataAlreadyExistsException;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.services.DataCacheService;
import net.evlebex.commons.data.services.DataSecurityService;
import net.evlebex.commons.data.services.SimpleDataSecurityService;
import net.evlebex.commons.data.services.SimpleInMemoryDataCacheService;
import net.evlebex.commons.data.streams.DataCacheInputStream;
import net.evlebex.commons.data.streams.DataCacheOutputStream;
import net.evlebex.commons.data.streams.DataInputStream;
import net.evlebex.commons.data.streams.DataOutputStream;
import net.evlebex.commons.data.streams.DataTeeOutputStream;
import net.evlebex.commons.data.utils.PropertyUtil;
import net.evlebex.commons.data.utils.StringUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataManager implements DataManager {

	/**
	 * Property holding the lock wait in milliseconds; read lazily by getTryLockTimeout, with 60000
	 * used when the property is missing or blank.
	 */
	public static final String PROPERTY_TRY_LOCK_TIMEOUT = "evlebex.data.manager.lockTimeout";

	/**
	 * Property naming the encryption strategy; the value is lowercased before lookup, and SHARED's
	 * value is the default.
	 */
	public static final String PROPERTY_ENCRYPTION_STRATEGY = "evlebex.data.manager.security.encryptionStrategy";

	private static final String ERROR_UNABLE_CHANGE_ENCRYPTION = "dataid=%s, message=Unable to change data encryption";

	private static final String ERROR_UNABLE_CHANGE_PERSISTENCE = "dataid=%s, message=Unable to change data persistence";

	/**
	 * Character counts of the random secret and salt that createUniqueSecretKey feeds to the
	 * security service when it builds a per-data key.
	 */
	private static final int RANDOM_SECRET_LENGTH = 32;

	private static final int RANDOM_SALT_LENGTH = 16;

	/**
	 * All four encrypted persistence types; getAllEncryptedDataIds queries storage once for each
	 * of them and merges the results.
	 */
	private static final List<DataPersistenceEnum> ENCRYPTED_DATA_PERSISTENCE_ENUMS = Arrays.asList(DataPersistenceEnum.ENCRYPTED, DataPersistenceEnum.COMPRESSED_ENCRYPTED, DataPersistenceEnum.CACHED_ENCRYPTED, DataPersistenceEnum.CACHED_COMPRESSED_ENCRYPTED);

	protected Logger logger;

	private DataCacheService cacheService;

	private DataSecurityService securityService;

	/**
	 * One read/write lock per DataID, created on demand by getDataLock and removed by release.
	 * Wrapped in a synchronized map, and getDataLock also synchronizes on the map itself so that
	 * its check-then-put runs as one step.
	 */
	private Map<DataID, ReentrantReadWriteLock> dataLockMap;

	private Properties properties;

	/**
	 * Set once at construction; reencryptData uses it as the default cutoff, so only data whose ID
	 * epoch is earlier than this instance's start is re-encrypted.
	 */
	private Instant initTime;

	/**
	 * Stamped into every DataID that this manager generates from a bare data type.
	 */
	private int instanceId;

	/**
	 * A negative value means not yet resolved; getTryLockTimeout then reads the property and
	 * caches the parsed number here.
	 */
	private long tryLockTimeout;

	/**
	 * Stays null until getEncryptionStrategy resolves it from the properties or
	 * setEncryptionStrategy assigns it.
	 */
	private EncryptionStrategyEnum encryptionStrategy;

	/**
	 * Instance ID 0 makes the main constructor draw a random ID; null services are replaced lazily
	 * by the in-memory cache and the simple security service.
	 */
	protected AbstractDataManager() {
		this(0, null, null);
	}

	protected AbstractDataManager(int instanceId) {
		this(instanceId, null, null);
	}

	protected AbstractDataManager(DataCacheService cacheService, DataSecurityService securityService) {
		this(0, cacheService, securityService);
	}

	protected AbstractDataManager(int instanceId, DataCacheService cacheService, DataSecurityService securityService) {
		this(instanceId, cacheService, securityService, null);
	}

	/**
	 * Every other constructor ends here. Null properties are loaded through PropertyUtil, so
	 * properties is never null afterwards and getProperty can dereference it directly.
	 */
	protected AbstractDataManager(int instanceId, DataCacheService cacheService, DataSecurityService securityService, Properties properties) {
		this.properties = properties != null ? properties : PropertyUtil.loadProperties();
		// A non-positive ID is replaced by a random int in the range 0 inclusive to
		// Integer.MAX_VALUE exclusive, so a zero can still come out.
		this.instanceId = instanceId > 0 ? instanceId : new Random().ints(0, Integer.MAX_VALUE).findFirst().getAsInt();
		this.cacheService = cacheService;
		this.securityService = securityService;
		this.dataLockMap = Collections.synchronizedMap(new HashMap<DataID, ReentrantReadWriteLock>());
		this.logger = LoggerFactory.getLogger(getClass());
		this.initTime = Instant.now();
		// -1 defers reading the timeout property until the first call to getTryLockTimeout.
		this.tryLockTimeout = -1;
	}

	@Override
	public void changeDataPersistence(DataID dataID, DataPersistenceEnum newPersistence) throws DataPersistenceException {
		// The item's current persistence type, taken from the cached object or from storage, is
		// passed in so that getData does not have to resolve UNKNOWN itself. getData throws rather
		// than returning null when the item is missing.
		Data data = getData(dataID, getDataPersistenceType(dataID));
		// A null target, the same type, a cache-only target, or dropping encryption all leave the
		// data untouched without any error.
		if (data != null && newPersistence != null && isAllowedToChangePersistence(data, newPersistence)) {
			try {
				changeStorageDataPersistence(data, newPersistence);
			} catch (TimeoutException e) {
				throw new DataPersistenceException(String.format(ERROR_UNABLE_CHANGE_PERSISTENCE, dataID.toString()), e);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the lock wait cleared before the failure is
				// wrapped, so callers further up can still see the interruption.
				Thread.currentThread().interrupt();
				throw new DataPersistenceException(String.format(ERROR_UNABLE_CHANGE_PERSISTENCE, dataID.toString()), e);
			}
		}
	}

	@Override
	public boolean contains(DataID dataID) {
		try {
			return getData(dataID) != null;
		} catch (DataPersistenceException e) {
			// No error is thrown because the aim of the method is to check if has a certain data or not.
			return false;
		}
	}

	@Override
	public Data create(DataID dataID, byte[] byteArray, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException {
		// The duplicate check runs before anything is created; a null array becomes empty content.
		return createInternal(checkDataIdForDuplicates(dataID), byteArray != null ? byteArray : new byte[0], persistence);
	}

	@Override
	public Data create(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException {
		return createInternal(checkDataIdForDuplicates(dataID), new byte[0], persistence);
	}

	@Override
	public Data create(DataID dataID, File file, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException {
		// A null file is replaced by an empty byte array, which createInternal handles through its
		// byte[] branch.
		return createInternal(checkDataIdForDuplicates(dataID), file != null ? file : new byte[0], persistence);
	}

	@Override
	public Data create(DataID dataID, InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException {
		return createInternal(checkDataIdForDuplicates(dataID), is != null ? is : new byte[0], persistence);
	}

	@Override
	public Data create(DataID dataID, String string, Charset charset, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException {
		// Null and empty strings both become an empty array. The charset is set on the returned
		// object only after creation and writing have succeeded.
		return withCharset(createInternal(checkDataIdForDuplicates(dataID), string != null && !string.isEmpty() ? string.getBytes(charset) : new byte[0], persistence), charset);
	}

	@Override
	public Data create(DataID dataID, Throwable throwable, DataPersistenceEnum persistence) throws DataPersistenceException, DataAlreadyExistsException {
		return createInternal(checkDataIdForDuplicates(dataID), throwable != null ? throwable : new byte[0], persistence);
	}

	@Override
	public Data create(DataTypeEnum type, byte[] byteArray, DataPersistenceEnum persistence) throws DataPersistenceException {
		// Overloads that take a DataTypeEnum generate a fresh DataID from this instance's ID and
		// skip the duplicate check.
		return createInternal(type, byteArray != null ? byteArray : new byte[0], persistence);
	}

	@Override
	public Data create(DataTypeEnum type, DataPersistenceEnum persistence) throws DataPersistenceException {
		return createInternal(type, new byte[0], persistence);
	}

	@Override
	public Data create(DataTypeEnum type, File file, DataPersistenceEnum persistence) throws DataPersistenceException {
		return createInternal(type, file != null ? file : new byte[0], persistence);
	}

	@Override
	public Data create(DataTypeEnum type, InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException {
		return createInternal(type, is != null ? is : new byte[0], persistence);
	}

	@Override
	public Data create(DataTypeEnum type, String string, Charset charset, DataPersistenceEnum persistence) throws DataPersistenceException {
		return withCharset(createInternal(type, string != null && !string.isEmpty() ? string.getBytes(charset) : new byte[0], persistence), charset);
	}

	@Override
	public Data create(DataTypeEnum type, Throwable throwable, DataPersistenceEnum persistence) throws DataPersistenceException {
		return createInternal(type, throwable != null ? throwable : new byte[0], persistence);
	}

	@Override
	public void delete(DataID dataID) throws DataPersistenceException {

		deleteStorageData(dataID);
		release(dataID);
		deleteStorageMetaData(dataID);
		if (EncryptionStrategyEnum.UNIQUE.equals(getEncryptionStrategy())) {
			deleteStorageEncryptionKey(dataID);
		}
	}

	@Override
	public int delete(List<DataID> dataIDList) throws DataPersistenceException {
		int deletedFiles = 0;
		for (DataID dataID : dataIDList) {
			delete(dataID);
			++deletedFiles;
		}
		return deletedFiles;
	}

	@Override
	public byte[] getByteArray(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		// try-with-resources closes the stream, and with it the decoding wrappers, after the whole
		// content has been read; an IOException is rewrapped keeping its message.
		try (InputStream is = getInputStream(dataID, persistence)) {
			return IOUtils.toByteArray(is);
		} catch (IOException e) {
			throw new DataPersistenceException(e.getMessage(), e);
		}
	}

	@Override
	public Data getData(DataID dataID) throws DataPersistenceException {
		return getData(dataID, DataPersistenceEnum.UNKNOWN);
	}

	@Override
	public Data getData(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		// The cached object wins; storage is consulted only on a cache miss.
		Data data = getDataObjectFromCache(dataID);
		if (data == null) {
			// UNKNOWN is replaced by the type recorded in storage; any other value is trusted as
			// given.
			DataPersistenceEnum resolvedPersistence = resolveDataPersistence(dataID, persistence);
			if (resolvedPersistence.isPersisted() && storageDataExists(dataID)) {
				// For cached types the decoded content is loaded into the content cache before the
				// object is built, so the size lookup in getMetaData finds the cached byte length.
				if (resolvedPersistence.isCached()) {
					setPersistentDataContentIntoCache(dataID, resolvedPersistence);
				}
				data = createDataObject(dataID, resolvedPersistence);
				putDataObjectIntoCache(data);
			} else {
				// Cache-only data that has dropped out of the cache also ends up here, because it
				// has nothing in storage to reload from.
				throw new DataPersistenceException(persistence + " type data with ID " + dataID + " does not exists in cache or persistent storage.");
			}
		}
		return data;
	}

	@Override
	public DataPersistenceEnum getDataPersistenceType(DataID dataID) {
		Data data = getDataObjectFromCache(dataID);
		// Falls back to the storage type when the object is not in the cache.
		return data != null ? data.getPersistence() : getStorageDataPersistenceType(dataID);
	}

	@Override
	public long getDataSize(DataID dataID) {
		/* Value -1 means that the content size is not known. */
		long size = -1;
		// The content cache holds decoded bytes, so their length is the real size when they are
		// present.
		byte[] content = getRawContentFromCache(dataID);
		if (content != null) {
			size = content.length;
		}

		if (size < 0) {
			// Storage reports the stored byte count. For compressed or encrypted types that
			// differs from the content length, so the content is decoded in full just to be
			// measured. A stored size of 0 is returned directly without decoding, and any failure
			// while decoding gives -1.
			size = getStorageDataSize(dataID);
			if (size > 0) {
				try {
					DataPersistenceEnum persistence = getDataPersistenceType(dataID);
					if (persistence.isCompressed() || persistence.isEncrypted()) {
						size = getByteArray(dataID, persistence).length;
					}
				} catch (DataPersistenceException e) {
					size = -1;
				}
			}
		}
		return size;
	}

	@Override
	public EncryptionStrategyEnum getEncryptionStrategy() {
		// Resolved once and cached; missing properties fall back to SHARED.
		if (encryptionStrategy == null) {
			String propertyValue = properties != null ? properties.getProperty(PROPERTY_ENCRYPTION_STRATEGY, EncryptionStrategyEnum.SHARED.getValue()) : EncryptionStrategyEnum.SHARED.getValue();
			encryptionStrategy = EncryptionStrategyEnum.get(propertyValue.toLowerCase());
		}
		return encryptionStrategy;
	}

	@Override
	public InputStream getInputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		// getDataLock creates the lock if needed, so a released DataID gets a fresh, unshared lock
		// here.
		ReentrantReadWriteLock.ReadLock lock = getDataLock(dataID).readLock();
		InputStream is = null;
		boolean locked = false;
		try {
			// The wait is bounded by the configured timeout, 60000 ms by default, and a false
			// return is turned into a TimeoutException.
			if (lock.tryLock(getTryLockTimeout(), TimeUnit.MILLISECONDS)) {
				locked = true;
				is = getInputStream(dataID, persistence, lock);
			} else {
				throw new TimeoutException("Data was not available for reading before 1 minute timeout.");
			}
		} catch (TimeoutException e) {
			throw new DataPersistenceException("Failed to get read lock into data with ID: " + dataID, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DataPersistenceException("Failed to get read lock into data with ID: " + dataID, e);
		} finally {
			// The read lock taken here is released before returning on every path, but only when
			// tryLock actually succeeded.
			if (locked) {
				lock.unlock();
			}
		}
		return is;
	}

	@Override
	public int getInstanceId() {
		return instanceId;
	}

	@Override
	public OutputStream getOutputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		OutputStream os = null;
		try {
			// Output is allowed only while the size is 0 or unknown (-1), or for composite data;
			// any other item with content is rejected.
			if (getDataSize(dataID) <= 0 || dataID.isCompositeData()) {
				// The write lock is not taken here; it is passed to the stream together with the
				// timeout.
				ReentrantReadWriteLock.WriteLock lock = getDataLock(dataID).writeLock();
				// A type that is both cached and persisted gets a tee: one branch fills the cache
				// and the other writes the encoded storage stream.
				if (persistence.isCached() && persistence.isPersisted()) {
					OutputStream cache = new DataCacheOutputStream(dataID, this);
					OutputStream branch = getPersistentDataOutputStream(dataID, persistence);
					os = new DataTeeOutputStream(cache, branch, dataID, this, lock, getTryLockTimeout());
				} else if (persistence.isCached()) {
					os = new DataCacheOutputStream(dataID, this, lock, getTryLockTimeout());
				} else if (persistence.isPersisted()) {
					os = new DataOutputStream(getPersistentDataOutputStream(dataID, persistence), dataID, this, lock, getTryLockTimeout());
				} else {
					throw new IllegalArgumentException("Data persistence type " + persistence + " is not supported.");
				}
			} else {
				throw new UnsupportedOperationException("Cannot obtain output stream for the data. Data already has content. Data content cannot be overridden.");
			}
		} catch (TimeoutException e) {
			throw new DataPersistenceException("Failed to get output stream for data. Reason: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DataPersistenceException("Failed to get output stream for data. Reason: " + e.getMessage(), e);
		}
		return os;
	}

	@Override
	public List<DataID> getPersistedDataIds() throws DataPersistenceException {
		// Delegates with a null persistence argument.
		return getPersistedDataIds(null);
	}

	@Override
	public String getString(DataID dataID, DataPersistenceEnum persistence, Charset charset) throws DataPersistenceException {
		try (InputStream is = getInputStream(dataID, persistence)) {
			return IOUtils.toString(is, charset);
		} catch (IOException e) {
			throw new DataPersistenceException(e.getMessage(), e);
		}
	}

	@Override
	public long getTryLockTimeout() {
		// Any negative value, including one passed to setTryLockTimeout, makes the next call read
		// the property again. A non-numeric property value makes parseLong throw a
		// NumberFormatException.
		if (tryLockTimeout < 0) {
			tryLockTimeout = Long.parseLong(getProperty(PROPERTY_TRY_LOCK_TIMEOUT, "60000"));
		}
		return tryLockTimeout;
	}

	/**
	 * Stores decoded content for later reads; getRawContentFromCache casts whatever the cache
	 * returns back to a byte array.
	 */
	public void putRawContentIntoCache(DataID dataId, byte[] content) {
		getDataCacheService().putContent(dataId, content);
	}

	@Override
	public void reencryptData(boolean skipErrors) throws DataPersistenceException {
		reencryptData(this.initTime, skipErrors);
	}

	@Override
	public void reencryptData(DataID dataID) throws DataPersistenceException {

		// getData throws for an unknown ID, so the null check only matters for objects that are
		// already built; unencrypted data is skipped without any error.
		Data data = getData(dataID, getDataPersistenceType(dataID));
		if (data != null && data.getPersistence().isEncrypted()) {
			logger.trace("instance ID={}, data ID={}, message=Re-encrypting data persistent content.", instanceId, dataID);
			try {
				recryptStorageData(data);
			} catch (TimeoutException e) {
				throw new DataPersistenceException(String.format(ERROR_UNABLE_CHANGE_ENCRYPTION, dataID.toString()), e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DataPersistenceException(String.format(ERROR_UNABLE_CHANGE_ENCRYPTION, dataID.toString()), e);
			}
		}
	}

	@Override
	public void reencryptData(Instant timestamp, boolean skipErrors) throws DataPersistenceException {

		// A null cutoff falls back to this manager's start time.
		timestamp = timestamp != null ? timestamp : this.initTime;

		int recryptionCount = 0;
		int failedRecryptionCount = 0;
		List<DataID> failedRecryptionDataIds = new ArrayList<>();

		logger.info("Instance ID={}, message=Start recrypting existing encrypted persistent data objects created before {}.", instanceId, timestamp);

		// Process the encrypted data in creation order, oldest first.
		List<DataID> encryptedDataIds = getAllEncryptedDataIds();
		// Sorted by the epoch carried in each DataID, so the oldest data is processed first, and
		// with skipErrors false a failure stops the run after all earlier items are done.
		encryptedDataIds.sort((id1, id2) -> Instant.ofEpochMilli(id1.getEpoch()).compareTo(Instant.ofEpochMilli(id2.getEpoch())));

		for (DataID dataID : encryptedDataIds) {

			Instant dataCreationTime = Instant.ofEpochMilli(dataID.getEpoch());
			// Only data created strictly before the cutoff is re-encrypted; for example, with a
			// cutoff of epoch 1000, IDs with epochs 999 and 1000 give one re-encryption and one
			// skip.
			if (dataCreationTime.isBefore(timestamp)) {
				try {
					reencryptData(dataID);
					++recryptionCount;
					logger.trace("instance ID={}, data ID={}, message=Successfully re-encypted data persistent content", instanceId, dataID);
				} catch (DataPersistenceException e) {
					++failedRecryptionCount;
					failedRecryptionDataIds.add(dataID);
					// With skipErrors true, each failure is logged and collected and the loop goes
					// on; otherwise the first failure stops the whole run.
					if (skipErrors) {
						// skip error, but log about it
						logger.error("instance ID={}, data ID={}, message={}", instanceId, dataID, e.getMessage(), e);
					} else {
						logger.error("instance ID={}, message=Failed re-encrypting the existing encrypted persistent data objects. Total of {} data objects were recrypted successfully before the failure"
								+ "with data ID '{}'", instanceId, recryptionCount, dataID);
						throw new DataPersistenceException(String.format("Failed to recrypt data with ID: %s ", dataID.toString()));
					}
				}
			} else {
				logger.trace("instance ID={}, data ID={}, message=Skipped recryption for data with creation time '{}' being after given threshold time: '{}'",
						instanceId, dataID, dataCreationTime, timestamp);
			}
		}

		if (failedRecryptionCount > 0) {
			logger.error("instance ID={}, message=Failed to recrypt {} data objects. Recryptio failed for the following data IDs: {}", instanceId, failedRecryptionCount, failedRecryptionDataIds);
		}
		logger.info("instance ID={}, message=Finnished recrypting the existing encrypted persistent data objects. Total of {} data objects were recrypted.", instanceId, recryptionCount);
	}

	@Override
	public void release(DataID dataID) {
		// Touches only in-memory state: the stored content and metadata are kept.
		logger.debug("instance ID={}, data ID={}, message=Releasing data from data manager.", instanceId, dataID);
		removeRawContentFromCache(dataID);
		removeDataObjectFromCache(dataID);
		// Drops the lock entry, so later access creates a new lock; a thread still holding the old
		// lock no longer excludes holders of the new one.
		dataLockMap.remove(dataID);
	}

	@Override
	public void saveMetaData(DataID dataID, DataPersistenceEnum persistence, MetaData metaData) {
		// Cache-only data has no storage to hold metadata, so nothing is saved for it.
		if (persistence.isPersisted()) {
			storeMetaData(dataID, metaData);
		}
	}

	@Override
	public void setEncryptionStrategy(EncryptionStrategyEnum strategy) {
		this.encryptionStrategy = strategy;
	}

	@Override
	public void setTryLockTimeout(long timeout) {
		tryLockTimeout = timeout;
	}

	@Override
	public void write(DataID dataID, byte[] byteArray, DataPersistenceEnum persistence) throws DataPersistenceException {
		writeInternal(dataID, byteArray, persistence);
	}

	@Override
	public void write(DataID dataID, File file, DataPersistenceEnum persistence) throws DataPersistenceException {
		writeInternal(dataID, file, persistence);
	}

	@Override
	public void write(DataID dataID, InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException {
		writeInternal(dataID, is, persistence);
	}

	@Override
	public void write(DataID dataID, String string, Charset charset, DataPersistenceEnum persistence) throws DataPersistenceException {
		// Encodes the string with the given charset and then follows the same write-once rule as
		// the other overloads.
		writeInternal(dataID, string.getBytes(charset), persistence);
	}

	@Override
	public void write(DataID dataID, Throwable throwable, DataPersistenceEnum persistence) throws DataPersistenceException {
		writeInternal(dataID, throwable, persistence);
	}

	/**
	 * Called only from the private overload, while it holds the item's write lock.
	 */
	protected abstract void changeStorageDataPersistence(DataID dataID, DataPersistenceEnum currentPersistence, DataPersistenceEnum newPersistence) throws DataPersistenceException;

	/**
	 * Factory methods for each data type, called by createDataObject; subclasses can override them
	 * to supply their own implementations.
	 */
	protected ByteData createByteData(DataID dataID, DataManager dataManager, MetaData metaData) {
		logger.debug("instance ID={}, data ID={}, message=Creating new byte data object.", instanceId, dataID);
		return new ByteDataImpl(dataID, dataManager, metaData);
	}

	protected CompositeData createCompositeData(DataID dataID, DataManager dataManager, MetaData metaData) throws DataPersistenceException {
		logger.debug("instance ID={}, data ID={}, message=Creating new composite data object.", instanceId, dataID);
		return new CompositeDataImpl(dataID, dataManager, metaData);
	}

	protected HTMLData createHtmlData(DataID dataID, DataManager dataManager, MetaData metaData) {
		logger.debug("instance ID={}, data ID={}, message=Creating new HTML data object.", instanceId, dataID);
		return new HTMLDataImpl(dataID, dataManager, metaData);
	}

	protected JSONData createJsonData(DataID dataID, DataManager dataManager, MetaData metaData) {
		logger.debug("instance ID={}, data ID={}, message=Creating new JSON data object.", instanceId, dataID);
		return new JSONDataImpl(dataID, dataManager, metaData);
	}

	protected ObjectData createObjectData(DataID dataID, DataManager dataManager, MetaData metaData) {
		logger.debug("instance ID={}, data ID={}, message=Creating new object data object.", instanceId, dataID);
		return new ObjectDataImpl(dataID, dataManager, metaData);
	}

	protected TextData createTextData(DataID dataID, DataManager dataManager, MetaData metaData) {
		logger.debug("instance ID={}, data ID={}, message=Creating new text data object.", instanceId, dataID);
		return new TextDataImpl(dataID, dataManager, metaData);
	}

	protected XMLData createXMLData(DataID dataID, DataManager dataManager, MetaData metaData) {
		logger.debug("instance ID={}, data ID={}, message=Creating new XML data object.", instanceId, dataID);
		return new XMLDataImpl(dataID, dataManager, metaData);
	}

	protected XMLNSData createXMLNSData(DataID dataID, DataManager dataManager, MetaData metaData) {
		logger.debug("instance ID={}, data ID={}, message=Creating new XMLNS data object.", instanceId, dataID);
		return new XMLNSDataImpl(dataID, dataManager, metaData);
	}

	protected YAMLData createYamlData(DataID dataID, DataManager dataManager, MetaData metaData) {
		logger.debug("instance ID={}, data ID={}, message=Creating new YAML data object.", instanceId, dataID);
		return new YAMLDataImpl(dataID, dataManager, metaData);
	}

	/**
	 * Called by delete before release, so the cache and the lock entry are still present while
	 * storage removal runs.
	 */
	protected abstract void deleteStorageData(DataID dataID) throws DataPersistenceException;

	protected abstract void deleteStorageEncryptionKey(DataID dataID) throws DataPersistenceException;

	protected abstract void deleteStorageMetaData(DataID dataID) throws DataPersistenceException;

	/**
	 * Lazily installs the default in-memory cache when none was supplied.
	 */
	protected DataCacheService getDataCacheService() {
		if (cacheService == null) {
			setDefaultDataCacheService();
		}
		return cacheService;
	}

	/**
	 * Uses the creation epoch stored in the DataID as the timestamp, not any time read from
	 * storage.
	 */
	protected Instant getDataPersistenceEntryLastModifiedTime(DataID dataID) {
		return Instant.ofEpochMilli(dataID.getEpoch());
	}

	/**
	 * Lazily installs the default security service when none was supplied.
	 */
	protected DataSecurityService getDataSecurityService() {
		if (securityService == null) {
			setDefaultDataSecurityService();
		}
		return securityService;
	}

	/**
	 * Maps each persistence type to a decoding chain over the raw storage stream: plain, GZIP,
	 * cipher, or cipher over GZIP. Cached and uncached variants share the same chain. Under UNIQUE
	 * the cipher uses the item's own key, otherwise the service's default key.
	 */
	protected InputStream getPersistentDataInputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		try {
			if (persistence.equals(DataPersistenceEnum.PERSISTENT) || persistence.equals(DataPersistenceEnum.CACHED_PERSISTENT)) {
				return getStorageDataInputStream(dataID, persistence);
			} else if (persistence.equals(DataPersistenceEnum.COMPRESSED) || persistence.equals(DataPersistenceEnum.CACHED_COMPRESSED)) {
				return new GZIPInputStream(getStorageDataInputStream(dataID, persistence));
			} else if (persistence.equals(DataPersistenceEnum.ENCRYPTED) || persistence.equals(DataPersistenceEnum.CACHED_ENCRYPTED)) {
				// getStoredSecretKey creates and stores a new key when none exists, so even a read
				// can write a key file.
				if (EncryptionStrategyEnum.UNIQUE.equals(getEncryptionStrategy())) {
					return getDataSecurityService().getCipherInputStream(getStorageDataInputStream(dataID, persistence),
							getStoredSecretKey(dataID));
				} else {
					return getDataSecurityService().getCipherInputStream(getStorageDataInputStream(dataID, persistence));
				}
			} else if (persistence.equals(DataPersistenceEnum.COMPRESSED_ENCRYPTED) || persistence.equals(DataPersistenceEnum.CACHED_COMPRESSED_ENCRYPTED)) {
				if (EncryptionStrategyEnum.UNIQUE.equals(getEncryptionStrategy())) {
					return getDataSecurityService().getCipherInputStream(new GZIPInputStream(getStorageDataInputStream(dataID, persistence)), getStoredSecretKey(dataID));
				} else {
					return getDataSecurityService().getCipherInputStream(new GZIPInputStream(getStorageDataInputStream(dataID, persistence)));
				}
			} else {
				throw new IllegalArgumentException("Given persistence type " + persistence + " is not supported by the data manager.");
			}
		} catch (GeneralSecurityException e) {
			throw new DataPersistenceException("Failed to create decrypted input stream. Reason: " + e.getMessage(), e);
		} catch (EOFException e) {
			/* Empty unencrypted content has no compression header to read, so the plain
			   storage stream is returned instead. Otherwise, the error is rethrown. */
			if (!persistence.isEncrypted() && getDataSize(dataID) <= 0) {
				return getStorageDataInputStream(dataID, persistence);
			} else {
				throw new DataPersistenceException(e.getMessage(), e);
			}
		} catch (IOException e) {
			throw new DataPersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Mirrors getPersistentDataInputStream for writing: the same persistence types map to the
	 * matching encoding chain over the storage output stream, with the same key choice.
	 */
	protected OutputStream getPersistentDataOutputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		try {
			if (persistence.equals(DataPersistenceEnum.PERSISTENT) || persistence.equals(DataPersistenceEnum.CACHED_PERSISTENT)) {
				return getStorageDataOutputStream(dataID, persistence);
			} else if (persistence.equals(DataPersistenceEnum.COMPRESSED) || persistence.equals(DataPersistenceEnum.CACHED_COMPRESSED)) {
				return new GZIPOutputStream(getStorageDataOutputStream(dataID, persistence));
			} else if (persistence.equals(DataPersistenceEnum.ENCRYPTED) || persistence.equals(DataPersistenceEnum.CACHED_ENCRYPTED)) {
				if (EncryptionStrategyEnum.UNIQUE.equals(getEncryptionStrategy())) {
					return getDataSecurityService().getCipherOutputStream(getStorageDataOutputStream(dataID, persistence),
							getStoredSecretKey(dataID));
				} else {
					return getDataSecurityService().getCipherOutputStream(getStorageDataOutputStream(dataID, persistence));
				}
			} else if (persistence.equals(DataPersistenceEnum.COMPRESSED_ENCRYPTED) || persistence.equals(DataPersistenceEnum.CACHED_COMPRESSED_ENCRYPTED)) {
				if (EncryptionStrategyEnum.UNIQUE.equals(getEncryptionStrategy())) {
					return getDataSecurityService().getCipherOutputStream(new GZIPOutputStream(getStorageDataOutputStream(dataID, persistence)), getStoredSecretKey(dataID));
				} else {
					return getDataSecurityService().getCipherOutputStream(new GZIPOutputStream(getStorageDataOutputStream(dataID, persistence)));
				}
			} else {
				throw new IllegalArgumentException("Unknown data persistence type '" + persistence + "' detected.");
			}
		} catch (GeneralSecurityException e) {
			throw new DataPersistenceException("Failed to create encrypted output stream. Reason: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new DataPersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * The key file itself is encrypted with the security service's default key, not with a
	 * per-data key.
	 */
	protected OutputStream getPersistentEncryptionKeyOutputStream(DataID dataID) throws DataPersistenceException {
		try {
			return getDataSecurityService().getCipherOutputStream(getStorageEncryptionKeyOutputStream(dataID));
		} catch (GeneralSecurityException e) {
			throw new DataPersistenceException("message=Failed to create encrypted output stream. Reason: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new DataPersistenceException(e.getMessage(), e);
		}
	}

	protected String getProperty(String name) {
		return getProperty(name, null);
	}

	protected String getProperty(String name, String defaultValue) {
		// Blank values count as missing; for example, a property set to spaces makes the default
		// come back.
		return isNotBlank(properties.getProperty(name)) ? properties.getProperty(name) : defaultValue;
	}

	protected abstract InputStream getStorageDataInputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException;

	protected abstract OutputStream getStorageDataOutputStream(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Used by getData to resolve UNKNOWN and by getDataPersistenceType on a cache miss.
	 */
	protected abstract DataPersistenceEnum getStorageDataPersistenceType(DataID dataID);

	/**
	 * Expected to return the stored byte count, which getDataSize corrects for compressed and
	 * encrypted types.
	 */
	protected abstract long getStorageDataSize(DataID dataID);

	protected abstract InputStream getStorageEncryptionKeyInputStream(DataID dataID) throws DataPersistenceException;

	protected abstract OutputStream getStorageEncryptionKeyOutputStream(DataID dataID) throws DataPersistenceException;

	protected abstract MetaData getStorageMetaData(DataID dataID);

	/**
	 * A value made only of whitespace counts as blank.
	 */
	protected boolean isNotBlank(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * Called under the item's write lock for non-UNIQUE strategies, where the content itself must
	 * be re-encrypted.
	 */
	protected abstract void reencryptStorageData(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Called under the item's write lock for the UNIQUE strategy, where only the stored per-data
	 * key is re-encrypted and the content stays as it is.
	 */
	protected abstract void reencryptStorageEncryptionKey(DataID dataID) throws DataPersistenceException;

	protected abstract boolean storageDataExists(DataID dataID);

	protected abstract void storeMetaData(DataID dataID, MetaData metaData);

	/**
	 * Decides whether getStoredSecretKey reads an existing key or generates a new one.
	 */
	protected abstract boolean uniqiueEncryptionKeyExists(DataID dataID);

	private void changeStorageDataPersistence(Data data, DataPersistenceEnum newPersistence) throws InterruptedException, TimeoutException, DataPersistenceException {
		// Same lock as the readers of this item, so the change waits for open reads and writes and
		// blocks new ones.
		WriteLock lock = getDataLock(data.getDataID()).writeLock();
		try {
			if (lock.tryLock(getTryLockTimeout(), TimeUnit.MILLISECONDS)) {
				changeStorageDataPersistence(data.getDataID(), data.getPersistence(), newPersistence);
			} else {
				throw new TimeoutException("Cannot change data " + data.getDataID().toString() + " persistence. Some other thread keeps it locked for writing.");
			}
		} finally {
			// When tryLock fails the lock is not held, so the check avoids calling unlock on a
			// lock this thread does not own.
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	private DataID checkDataIdForDuplicates(DataID dataID) throws DataAlreadyExistsException {
		// Relies on contains, so an ID whose lookup fails for any reason is treated as free.
		if (contains(dataID)) {
			throw new DataAlreadyExistsException("Data with ID " + dataID + " already exists in the data manager.");
		}
		return dataID;
	}

	private Data createDataObject(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		Data data = null;
		// Metadata is fetched before the switch, so storage is read even if the data type turns
		// out to be unsupported.
		MetaData metaData = getMetaData(dataID, persistence);
		switch (dataID.getDataType()) {
		case BYTE:
			data = createByteData(dataID, this, metaData);
			break;
		case TEXT:
			data = createTextData(dataID, this, metaData);
			break;
		case HTML:
			data = createHtmlData(dataID, this, metaData);
			break;
		case JSON:
			data = createJsonData(dataID, this, metaData);
			break;
		case YAML:
			data = createYamlData(dataID, this, metaData);
			break;
		case XML:
			data = createXMLData(dataID, this, metaData);
			break;
		case XMLNS:
			data = createXMLNSData(dataID, this, metaData);
			break;
		case COMPOSITE:
			data = createCompositeData(dataID, this, metaData);
			break;
		case OBJECT:
			data = createObjectData(dataID, this, metaData);
			break;
		default:
			throw new IllegalArgumentException("Data ID type '" + dataID.getDataType() + "' is not supported by the data manager.");
		}
		return data;
	}

	/**
	 * The object is cached before the content is written.
	 */
	private Data createInternal(DataID dataID, Object content, DataPersistenceEnum persistence) throws DataPersistenceException {
		Data data = null;
		try {
			data = createDataObject(dataID, persistence);
			putDataObjectIntoCache(data);
			if (content instanceof InputStream) {
				data.write((InputStream) content);
			} else if (content instanceof File) {
				data.write((File) content);
			} else if (content instanceof byte[]) {
				// Empty composite content skips the data object and goes straight through
				// writeInternal with the requested persistence.
				if (data instanceof CompositeData && ((byte[]) content).length <= 0) {
					writeInternal(data.getDataID(), content, persistence);
				} else {
					data.write((byte[]) content);
				}
			} else if (content instanceof Throwable) {
				data.write((Throwable) content);
			} else {
				if (data != null) {
					data.release();
				}
				throw new IllegalArgumentException("Content type '" + content.getClass().getSimpleName() + "' is not supported.");
			}
		} catch (DataPersistenceException e) {
			if (data != null) {
				data.release();
			}
			throw e;
		}
		return data;
	}

	private Data createInternal(DataTypeEnum type, Object content, DataPersistenceEnum persistence) throws DataPersistenceException {
		// Every generated ID carries this manager's instance ID and the requested type.
		DataID dataID = DataID.create(getInstanceId(), type);
		return createInternal(dataID, content, persistence);
	}

	private SecretKey createUniqueSecretKey(DataID dataID) throws DataPersistenceException, IOException, GeneralSecurityException {
		// The new key comes from a 32-character random secret and a 16-character random salt; its
		// encoded bytes are written encrypted before the key is returned.
		SecretKey key = getDataSecurityService().createSecretKey(StringUtil.generateRandomString(RANDOM_SECRET_LENGTH), StringUtil.generateRandomString(RANDOM_SALT_LENGTH));
		try (OutputStream kos = getPersistentEncryptionKeyOutputStream(dataID)) {
			IOUtils.write(key.getEncoded(), kos);
		}
		return key;
	}

	private List<DataID> getAllEncryptedDataIds() throws DataPersistenceException {
		// A set removes IDs that more than one type query returns.
		Set<DataID> resultSet = new HashSet<>();
		for (DataPersistenceEnum persistence : ENCRYPTED_DATA_PERSISTENCE_ENUMS) {
			try {
				resultSet.addAll(getPersistedDataIds(persistence));
			} catch (DataPersistenceException e) {
				throw new DataPersistenceException(String.format("Failed to get data IDs for persistent type: %s", persistence.toString()), e);
			}
		}
		return new ArrayList<>(resultSet);
	}

	private DataCacheInputStream getDataCacheInputStream(byte[] content, ReadLock lock) throws DataPersistenceException {
		try {
			return new DataCacheInputStream(content, lock, getTryLockTimeout());
		} catch (TimeoutException e) {
			throw new DataPersistenceException("Failed to get input stream into data content. Reason: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DataPersistenceException("Failed to get input stream into data content. Reason: " + e.getMessage(), e);
		}
	}

	private ReentrantReadWriteLock getDataLock(DataID dataID) {
		ReentrantReadWriteLock lock;
		// Locks on the synchronized map's own mutex, so two threads cannot create different locks
		// for the same ID.
		synchronized (dataLockMap) {
			if (!dataLockMap.containsKey(dataID)) {
				// A fair lock grants waiting threads access roughly in arrival order.
				dataLockMap.put(dataID, new ReentrantReadWriteLock(true));
			}
			lock = dataLockMap.get(dataID);
		}
		return lock;
	}

	private Data getDataObjectFromCache(DataID dataId) {
		return getDataCacheService().getData(dataId);
	}

	private InputStream getInputStream(DataID dataID, DataPersistenceEnum persistence, ReadLock lock) throws TimeoutException, InterruptedException, DataPersistenceException {
		// Cached types read the decoded bytes from memory when they are present. On a miss with
		// stored content the bytes are loaded into the cache first, and if the cache still has
		// nothing the decoding storage stream is used.
		if (persistence.isCached()) {
			byte[] content = getRawContentFromCache(dataID);
			if (content != null) {
				return getDataCacheInputStream(content, lock);
			} else if (persistence.isPersisted() && storageDataExists(dataID)) {
				setPersistentDataContentIntoCache(dataID, persistence);
				content = getRawContentFromCache(dataID);
				return content != null ? getDataCacheInputStream(content, lock) : new DataInputStream(
						getPersistentDataInputStream(dataID, persistence), lock, getTryLockTimeout());
			} else {
				// Cache-only content that has been released or evicted cannot be recovered.
				throw new DataPersistenceException("Data content is not persisted and cannot be found from cache. Data ID: " + dataID);
			}
		} else {
			return new DataInputStream(getPersistentDataInputStream(dataID, persistence), lock, getTryLockTimeout());
		}
	}

	private MetaData getMetaData(DataID dataID, DataPersistenceEnum persistence) {
		// Stored metadata is preferred; cache-only data or missing metadata gets a fresh object
		// built from the persistence type and the current size, which can be -1 when unknown.
		MetaData storageMetaData = persistence.isPersisted() ? getStorageMetaData(dataID) : null;
		return storageMetaData != null ? storageMetaData : new MetaDataImpl(persistence, getDataSize(dataID));
	}

	private byte[] getRawContentFromCache(DataID dataId) {
		return (byte[]) getDataCacheService().getContent(dataId);
	}

	private SecretKey getStoredSecretKey(DataID dataID) throws IOException, GeneralSecurityException, DataPersistenceException {

		byte[] keyMaterial;
		// An existing key was stored encrypted with the default key, so it is decrypted and
		// rebuilt into a SecretKey; otherwise a new key is created and stored.
		if (uniqiueEncryptionKeyExists(dataID)) {
			try (InputStream kis = getDataSecurityService().getCipherInputStream(getStorageEncryptionKeyInputStream(dataID))) {
				keyMaterial = IOUtils.toByteArray(kis);
			}
			return getDataSecurityService().createSecretKey(keyMaterial);
		} else {
			return createUniqueSecretKey(dataID);
		}
	}

	/**
	 * Checks run in order and the first match wins. For example, ENCRYPTED to COMPRESSED is
	 * refused as losing encryption, and COMPRESSED to COMPRESSED_ENCRYPTED is allowed.
	 */
	private boolean isAllowedToChangePersistence(Data data, DataPersistenceEnum newPersistence) {
		DataPersistenceEnum currentPersistence = data.getPersistence();
		if (currentPersistence.equals(newPersistence)) {
			logger.debug("instance ID={}, data ID={}, message=Cannot change data persistence because new persistence equals current persistence.", instanceId, data.getDataID());
			return false;
		} else if (!newPersistence.isPersisted()) {
			logger.debug("instance ID={}, data ID={}, message=Cannot change data persistence to cached only persistence.", instanceId, data.getDataID());
			return false;
		} else if (currentPersistence.isEncrypted() && !newPersistence.isEncrypted()) {
			logger.warn("instance ID={}, data ID={}, message=Cannot change data encrypted persistence to unencrypted type {}.", instanceId, data.getDataID(), newPersistence);
			return false;
		} else {
			return true;
		}
	}

	private void putDataObjectIntoCache(Data data) {
		getDataCacheService().putData(data);
	}

	private void recryptStorageData(Data data) throws InterruptedException, TimeoutException, DataPersistenceException {
		WriteLock lock = getDataLock(data.getDataID()).writeLock();
		try {
			if (lock.tryLock(getTryLockTimeout(), TimeUnit.MILLISECONDS)) {
				// Under UNIQUE only the key file is re-encrypted with the current default key, and
				// the content stays encrypted with its own key.
				if (EncryptionStrategyEnum.UNIQUE.equals(getEncryptionStrategy())) {
					reencryptStorageEncryptionKey(data.getDataID());
				} else {
					reencryptStorageData(data.getDataID(), data.getPersistence());
				}
			} else {
				throw new TimeoutException(String.format(
						"Cannot change data '%s' encryption. Some other thread keeps it locked for writing.", data.getDataID().toString()));
			}
		} finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	private void removeDataObjectFromCache(DataID dataId) {
		getDataCacheService().removeData(dataId);
	}

	private void removeRawContentFromCache(DataID dataId) {
		getDataCacheService().removeContent(dataId);
	}

	private DataPersistenceEnum resolveDataPersistence(DataID dataID, DataPersistenceEnum persistence) {
		// Only UNKNOWN is looked up in storage.
		return persistence.equals(DataPersistenceEnum.UNKNOWN) ? getStorageDataPersistenceType(dataID) : persistence;
	}

	private DataPersistenceEnum resolveDataPersistence(Object content, DataPersistenceEnum persistence) {
		// Empty byte content drops compression and encryption and keeps only whether it is
		// persisted. For example, empty content with COMPRESSED_ENCRYPTED resolves to PERSISTENT,
		// and with a cache-only type it resolves to CACHED.
		if (content instanceof byte[]) {
			if (((byte[]) content).length <= 0) {
				return persistence.isPersisted() ? DataPersistenceEnum.PERSISTENT : DataPersistenceEnum.CACHED;
			} else {
				return persistence;
			}
		} else {
			return persistence;
		}
	}

	private void setDefaultDataCacheService() {
		// Used by getDataCacheService only when no cache service is set yet.
		cacheService = cacheService != null ? cacheService : new SimpleInMemoryDataCacheService();
	}

	private void setDefaultDataSecurityService() {
		securityService = securityService != null ? securityService : new SimpleDataSecurityService();
	}

	private void setPersistentDataContentIntoCache(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		// Decodes the whole stored content into memory; the decoding stream is closed before the
		// bytes are cached.
		try (InputStream is = getPersistentDataInputStream(dataID, persistence)) {
			putRawContentIntoCache(dataID, IOUtils.toByteArray(is));
		} catch (IOException e) {
			throw new DataPersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Text content keeps the charset it was encoded with, so getString decodes it the same way.
	 */
	private Data withCharset(Data data, Charset charset) {
		data.setCharset(charset);
		return data;
	}

	private void writeInternal(DataID dataID, Object content, DataPersistenceEnum persistence) throws DataPersistenceException {
		// The same write-once check as in getOutputStream, made before the persistence type is
		// resolved.
		if (getDataSize(dataID) <= 0 || dataID.isCompositeData()) {
			// Null content is written as an empty array, which resolveDataPersistence then maps to
			// PERSISTENT or CACHED.
			Object notNullContent = content != null ? content : new byte[0];
			try
					(
							OutputStream os = getOutputStream(dataID, resolveDataPersistence(notNullContent, persistence))
					)
			{
				if (notNullContent instanceof InputStream) {
					IOUtils.copy((InputStream) notNullContent, os);
				} else if (notNullContent instanceof File) {
					FileUtils.copyFile((File) notNullContent, os);
				} else if (notNullContent instanceof byte[]) {
					IOUtils.copy(new ByteArrayInputStream((byte[]) notNullContent), os);
				} else if (notNullContent instanceof Throwable) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					((Throwable) notNullContent).printStackTrace(new PrintStream(baos));
					IOUtils.copy(new ByteArrayInputStream(baos.toByteArray()), os);
				}  else {
					throw new IllegalArgumentException("Content type '" + notNullContent.getClass().getSimpleName() + "' is not supported.");
				}
			} catch (IOException e) {
				throw new DataPersistenceException(e.getMessage(), e);
			}
			// After the stream is closed, getData builds and caches the data object if it is not
			// in the cache yet, and throws when the content cannot be found.
			getData(dataID).getSize();

		} else {
			throw new UnsupportedOperationException("Data already has content. Data content cannot be overridden.");
		}
	}
}
