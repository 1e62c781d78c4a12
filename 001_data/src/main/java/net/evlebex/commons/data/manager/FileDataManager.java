package net.evlebex.commons.data.manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.MetaData;
import net.evlebex.commons.data.MetaDataImpl;
import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.services.DataCacheService;
import net.evlebex.commons.data.services.DataSecurityService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Data manager accessing persisted data directly from file system.
 */
public class FileDataManager extends AbstractDataManager implements DataManager {

    public static final String PROPERTY_ARCHIVE_PATH = "evlebex.data.manager.file.archive";
    public static final String PROPERTY_DATA_ARCHIVE_PATH = "evlebex.data.manager.file.DataArchive";
    public static final String PROPERTY_KEY_ARCHIVE_PATH = "evlebex.data.manager.file.KeyArchive";

    protected static final String DATA_EXTENSION = ".data";
    protected static final String ENCRYPTED_EXTENSION = ".crypt";
    protected static final String GZIP_EXTENSION = ".gz";
    protected static final String KEY_EXTENSION = ".key";
    protected static final String META_EXTENSION = ".meta";

    private File persistentDataDirectory;
    private File persistentKeyDirectory;

    /**
     * Constructs a default {@link FileDataManager} using default {@link DataCacheService} and {@link DataSecurityService}.
     * Default persistence content directory will be the user home directory.
     */
    public FileDataManager() {
        // A null archive directory falls back to the archive property, then to the user home.
        this(0, null);
    }

    /**
     * Constructs a {@link FileDataManager} with custom implementation of both {@link DataCacheService} and
     * {@link DataSecurityService}.
     * 
     * @param instanceId unique instance ID
     * @param cacheService instance of {@link DataCacheService} implementation or <code>null</code> to use default.
     *            Use this parameter to define the maximum size of cache objects manager is using.
     * @param securityService instance of {@link DataSecurityService} implementation or <code>null</code> to use default.
     * @param properties system properties set. May contain {@link FileDataManager#PROPERTY_DATA_ARCHIVE_PATH}
     *            and {@link FileDataManager#PROPERTY_KEY_ARCHIVE_PATH}, which override the system property
     *            {@link FileDataManager#PROPERTY_ARCHIVE_PATH}
     */
    public FileDataManager(final int instanceId, final DataCacheService cacheService, final DataSecurityService securityService,
            final Properties properties) {
        super(instanceId, cacheService, securityService, properties);
        // properties is read directly here and must not be null. The data root may come from
        // PROPERTY_DATA_ARCHIVE_PATH. The key root comes only from PROPERTY_KEY_ARCHIVE_PATH,
        // otherwise from the shared fallback in resolvePersistentDirectoryRootFolder.
        this.persistentDataDirectory = this.resolvePersistentDirectoryRootFolder(
                properties.getProperty(PROPERTY_DATA_ARCHIVE_PATH, this.getProperty(PROPERTY_ARCHIVE_PATH)));
        this.logger.info("instance ID={}, message=File data manager initialized with persistent data content directory: {}",
                this.getInstanceId(), this.persistentDataDirectory);
        this.persistentKeyDirectory = this.resolvePersistentDirectoryRootFolder(properties.getProperty(PROPERTY_KEY_ARCHIVE_PATH));
        this.logger.info("instance ID={}, message=File data manager initialized with persistent data encryption key directory: {}",
                this.getInstanceId(), this.persistentKeyDirectory);
    }

    /**
     * Constructs a {@link FileDataManager} with default implementation of both {@link DataCacheService} and
     * {@link DataSecurityService}.
     * 
     * @param properties system properties set. May contain {@link FileDataManager#PROPERTY_DATA_ARCHIVE_PATH}
     *            and {@link FileDataManager#PROPERTY_KEY_ARCHIVE_PATH}, which override the system property
     *            {@link FileDataManager#PROPERTY_ARCHIVE_PATH}
     */
    public FileDataManager(final Properties properties) {
        this(0, null, null, properties);
    }

    /**
     * Constructs a {@link FileDataManager} with custom implementation of both {@link DataCacheService} and
     * {@link DataSecurityService}.
     * 
     * @param instanceId unique instance ID
     * @param cacheService instance of {@link DataCacheService} implementation or <code>null</code> to use default.
     *            Use this parameter to define the maximum size of cache objects manager is using.
     * @param securityService instance of {@link DataSecurityService} implementation or <code>null</code> to use default.
     * @param archiveDirectory path to the directory in file system, where data content will be persisted. If <code>null</code> value
     *            is provided, then the value will be read from system properties.
     * @param keyDirectory path to the directory in file system, where encryption keys will be persisted. If <code>null</code> value
     *            is provided, then the value will be read from system properties. If not defined directly, both
     *            <code>archiveDirectory</code> and <code>keyDirectory</code> can be read from system property using
     *            {@link FileDataManager#PROPERTY_ARCHIVE_PATH}
     */
    public FileDataManager(final int instanceId, final DataCacheService cacheService, final DataSecurityService securityService,
            final String archiveDirectory, final String keyDirectory) {
        super(instanceId, cacheService, securityService);
        this.persistentDataDirectory = this.resolvePersistentDirectoryRootFolder(archiveDirectory);
        this.logger.info("instance ID={}, message=File data manager initialized with persistent data content directory: {}",
                this.getInstanceId(), this.persistentDataDirectory);
        this.persistentKeyDirectory = this.resolvePersistentDirectoryRootFolder(keyDirectory);
        this.logger.info("instance ID={}, message=File data manager initialized with persistent data encryption key directory: {}",
                this.getInstanceId(), this.persistentKeyDirectory);
    }

    /**
     * Constructs a {@link FileDataManager} with custom implementation of both {@link DataCacheService} and
     * {@link DataSecurityService}.
     * 
     * @param instanceId unique instance ID
     * @param cacheService instance of {@link DataCacheService} implementation or <code>null</code> to use default.
     * @param securityService instance of {@link DataSecurityService} implementation or <code>null</code> to use default.
     * @param archiveDirectory path to the root directory in file system, where the data content will be stored. Both data content
     *            and encryption keys are persisted either key or archive directory defined in system properties.
     */
    public FileDataManager(final int instanceId, final DataCacheService cacheService, final DataSecurityService securityService,
            final String archiveDirectory) {
        // Keys do not follow archiveDirectory. With a null key directory they go to the archive
        // property path or the user home.
        this(instanceId, cacheService, securityService, archiveDirectory, null);
    }

    /**
     * Constructs a {@link FileDataManager} using default implementation of {@link DataSecurityService}
     * 
     * @param instanceId unique instance ID
     * @param cacheService instance of {@link DataCacheService} implementation or <code>null</code> to use default.
     * @param archiveDirectory path to the root directory in file system, where the data content will be stored. The data content will
     *            be stored using default sub directory structure.
     */
    public FileDataManager(final int instanceId, final DataCacheService cacheService, final String archiveDirectory) {
        this(instanceId, cacheService, null, archiveDirectory);
    }

    /**
     * Constructs a {@link FileDataManager} using default implementation of {@link DataCacheService}.
     * 
     * @param instanceId unique instance ID
     * @param securityService instance of {@link DataSecurityService} implementation or <code>null</code> to use default.
     * @param archiveDirectory path to the root directory in file system, where the data content will be stored. The data content will
     *            be stored using default sub directory structure.
     */
    public FileDataManager(final int instanceId, final DataSecurityService securityService, final String archiveDirectory) {
        this(instanceId, null, securityService, archiveDirectory);
    }

    /**
     * Constructs a {@link FileDataManager} using default implementations for {@link DataCacheService} and
     * {@link DataSecurityService}.
     * 
     * @param instanceId unique instance ID
     * @param archiveDirectory path to the root directory in file system, where the data content will be stored. The data content will
     *            be stored using default sub directory structure.
     */
    public FileDataManager(final int instanceId, final String archiveDirectory) {
        this(instanceId, null, null, archiveDirectory);
    }

    /**
     * Constructs a {@link FileDataManager} using default implementations for {@link DataCacheService} and
     * {@link DataSecurityService} with default instance ID.
     * 
     * @param archiveDirectory path to the root directory in file system, where the data content will be stored. The data content will
     *            be stored using default sub directory structure.
     */
    public FileDataManager(final String archiveDirectory) {
        this(0, null, null, archiveDirectory);
    }

    @Override
    public List<DataID> getPersistedDataIds(final DataPersistenceEnum persistence) throws DataPersistenceException {
        List<DataID> idList;

        // Cached data has no file, so nothing is listed.
        if (DataPersistenceEnum.CACHED.equals(persistence)) {
            idList = new ArrayList<>();
        } else {
            // Without a persistence, every content file is listed by its last extension (.data,
            // .gz, .crypt), which leaves .meta and .key files out.
            String[] extensions = (persistence == null || persistence.equals(DataPersistenceEnum.CACHED)) ?
                    new String[] { DATA_EXTENSION, ENCRYPTED_EXTENSION, GZIP_EXTENSION } : new String[] { this
                            .resolveFileExtension(persistence) };
            // FileUtils.listFiles expects extensions without the leading dot, so ".data" becomes
            // "data". The result is written back into the same-sized array.
            extensions = Stream.of(extensions).map(v -> v.substring(1)).collect(Collectors.toList()).toArray(extensions);
            Collection<File> files = FileUtils.listFiles(this.persistentDataDirectory, extensions, true);
            idList = files.stream().map(file -> {
                // The ID is the name up to the first dot, so "abc.data.gz.crypt" gives "abc". This
                // requires DataID.toString() to contain no dot. An ID keeps one content file, so
                // it appears once.
                return DataID.create(file.getName().substring(0, file.getName().indexOf('.')));
            }).collect(Collectors.toList());
        }
        return idList;
    }

    @Override
    protected void changeStorageDataPersistence(final DataID dataID, final DataPersistenceEnum currentPersistence,
            final DataPersistenceEnum targetPersistence) throws DataPersistenceException {
        DataID tempDataID = null;
        // The file is renamed first and then rewritten. Its content is re-encoded into a temporary
        // file, which is copied back over the renamed file. Lookups through getStorageDataFile
        // with currentPersistence still find the renamed file, because they fall back to any
        // content file carrying this ID.
        if (!this.getStorageDataFile(dataID, currentPersistence).renameTo(this.createStorageDataFile(dataID, targetPersistence))) {
            throw new DataPersistenceException("Failed to change persistent file extension type.");
        }
        try {
            tempDataID = this.createTemporaryDataFile(dataID, currentPersistence, targetPersistence);
            Files.copy(this.getStorageDataFile(tempDataID, targetPersistence).toPath(), this.getStorageDataFile(dataID,
                    targetPersistence).toPath(), StandardCopyOption.REPLACE_EXISTING);

        } catch (Exception e) {
            // Restore original file extension.
            File file = this.getStorageDataFile(dataID, targetPersistence);
            // After a failed re-encode the file gets its current-persistence name back, so its
            // extension and content stay in step, and the failure is passed on.
            if (file.exists()) {
                if (!file.renameTo(this.createStorageDataFile(dataID, currentPersistence))) {
                    throw new DataPersistenceException("Failed to change persistent file extension type.");
                }
            }
            throw new DataPersistenceException(String.format("dataid=%s, message=Failed to change data persistence, reason=%s",
                    dataID.toString(), e.getMessage()), e);
        } finally {
            if (tempDataID != null) {
                FileUtils.deleteQuietly(this.getStorageDataFile(tempDataID, targetPersistence));
            }
        }
    }

    @Override
    protected void deleteStorageData(final DataID dataID) throws DataPersistenceException {
        // PERSISTENT only sets the expected name; the fallback in getStorageDataFile deletes
        // whichever content file this ID has.
        if (FileUtils.deleteQuietly(this.getStorageDataFile(dataID, DataPersistenceEnum.PERSISTENT))) {
            this.deleteEmptyStorageDataFolder(dataID);
        }
    }

    @Override
    protected void deleteStorageEncryptionKey(final DataID dataID) throws DataPersistenceException {
        if (FileUtils.deleteQuietly(this.getStorageEncryptionKeyFile(dataID))) {
            this.deleteEmptyStorageEncryptionKeyFolder(dataID);
        }
    }

    @Override
    protected void deleteStorageMetaData(final DataID dataID) {
        if (FileUtils.deleteQuietly(this.createMetaStorageFile(dataID))) {
            this.deleteEmptyStorageDataFolder(dataID);
        }
    }

    @Override
    protected Instant getDataPersistenceEntryLastModifiedTime(DataID dataID) {
        Instant modifiedTime;
        // The meta persistence only picks the expected extension; the file lookup still falls back
        // to any content file for this ID.
        File file = this.getStorageDataFile(dataID, this.getPersistenceFromMetaDataFile(dataID));
        if (file.exists()) {
            try {
                modifiedTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class).lastModifiedTime().toInstant();
            } catch (IOException e) {
                this.logger.error("dataid={}, message=Failed to get storage file last modified time from the system.", dataID);
                // Falls back to the base implementation when the file attributes cannot be read,
                // and likewise when no file exists.
                modifiedTime = super.getDataPersistenceEntryLastModifiedTime(dataID);
            }
        } else {
            modifiedTime = super.getDataPersistenceEntryLastModifiedTime(dataID);
        }
        return modifiedTime;
    }

    @Override
    protected InputStream getStorageDataInputStream(final DataID dataID, final DataPersistenceEnum persistence)
            throws DataPersistenceException {
        try {
            return this.getStorageDataFileInputStream(dataID, persistence);
        } catch (FileNotFoundException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
    }

    @Override
    protected OutputStream getStorageDataOutputStream(final DataID dataID, final DataPersistenceEnum persistence)
            throws DataPersistenceException {
        try {
            return this.getStorageDataFileOutputStream(dataID, persistence);
        } catch (FileNotFoundException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
    }

    @Override
    protected DataPersistenceEnum getStorageDataPersistenceType(final DataID dataID) {
        DataPersistenceEnum persistence = this.getPersistenceFromMetaDataFile(dataID);
        // Checks the meta file first, then the file extension. Data with neither on disk is
        // reported as CACHED.
        persistence = DataPersistenceEnum.UNKNOWN.equals(persistence) ? this.getPersistenceFromContentFile(dataID) : persistence;
        return DataPersistenceEnum.UNKNOWN.equals(persistence) ? DataPersistenceEnum.CACHED : persistence;
    }

    @Override
    protected long getStorageDataSize(DataID dataID) {
        File file = this.getStorageDataFile(dataID, DataPersistenceEnum.PERSISTENT);
        // -1 means no content file. The size is that of the stored bytes, so compressed or
        // encrypted data reports its on-disk size.
        return file.exists() ? FileUtils.sizeOf(file) : -1;
    }

    @Override
    protected InputStream getStorageEncryptionKeyInputStream(final DataID dataID) throws DataPersistenceException {
        try {
            return this.getStorageEncryptionKeyFileInputStream(dataID);
        } catch (FileNotFoundException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
    }

    @Override
    protected OutputStream getStorageEncryptionKeyOutputStream(final DataID dataID) throws DataPersistenceException {
        try {
            return this.getStorageEncryptionKeyFileOutputStream(dataID);
        } catch (FileNotFoundException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
    }

    @Override
    protected MetaData getStorageMetaData(final DataID dataID) {
        MetaData metaData = null;
        String content;
        try {
            File metaFile = this.createMetaStorageFile(dataID);
            if (metaFile.exists()) {
                // A missing meta file or a read error yields null.
                if ((content = FileUtils.readFileToString(metaFile, StandardCharsets.UTF_8)) != null) {
                    metaData = this.createMetaDataFromFileContent(content);
                }
            }
        } catch (IOException e) {
            this.logger.error("instance ID={}, message=Failed to get persisted meta data for data {}.", this.getInstanceId(), dataID, e);
        }
        return metaData;
    }

    @Override
    protected void reencryptStorageData(final DataID dataID, final DataPersistenceEnum persistence) throws DataPersistenceException {
        DataID tempDataID = null;
        try {
            // The temporary copy is decrypted with the inactive key and written with the active
            // one. The original is overwritten only after that copy exists, so a failure before
            // the copy leaves it intact.
            tempDataID = this.createTemporaryDataFileWithActiveEncryption(dataID, persistence);
            Files.copy(this.getStorageDataFile(tempDataID, persistence).toPath(), this.getStorageDataFile(dataID,
                    persistence).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DataPersistenceException(String.format("dataid=%s, message=Failed to copy re-encrypted data from temporary file '%s'"
                    + " back to original storage file '%s'.", dataID.toString(), this.getStorageDataFile(tempDataID, persistence)
                    .getName(), this.getStorageDataFile(dataID, persistence).getName()), e);
        } finally {
            if (tempDataID != null) {
                FileUtils.deleteQuietly(this.getStorageDataFile(tempDataID, persistence));
            }
        }
    }

    @Override
    protected void reencryptStorageEncryptionKey(final DataID dataID) throws DataPersistenceException {
        DataID tempDataID = null;
        try {
            // Uses the same scheme as data re-encryption: decrypt with the inactive key into a
            // temporary key file, then overwrite the original.
            tempDataID = this.createTemporaryEncryptionKeyFileWithActiveEncryption(dataID);
            Files.copy(this.getStorageEncryptionKeyFile(tempDataID).toPath(), this.getStorageEncryptionKeyFile(dataID).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DataPersistenceException(String.format("dataid=%s, message=Failed to copy re-encrypted encryption key from temporary"
                    + " file '%s' back to original storage file '%s'.", dataID.toString(), this.getStorageEncryptionKeyFile(tempDataID)
                    .getName(), this.getStorageEncryptionKeyFile(dataID).getName()), e);
        } finally {
            if (tempDataID != null) {
                FileUtils.deleteQuietly(this.getStorageEncryptionKeyFile(tempDataID));
            }
        }
    }

    @Override
    protected boolean storageDataExists(final DataID dataID) {
        return this.getStorageDataFile(dataID, DataPersistenceEnum.PERSISTENT).exists();
    }

    @Override
    protected void storeMetaData(final DataID dataID, final MetaData metaData) {
        try {
            StringJoiner joiner = new StringJoiner(",");
            // The field order must match createMetaDataFromFileContent, which reads fields by
            // position.
            joiner.add(metaData.getPersistence().toString()).add(Long.toString(metaData.getDataSize())).add(metaData.getCharset().name())
                    .add(metaData.getContentType());

            if (metaData.getProperties() != null && !metaData.getProperties().isEmpty()) {
                for (Map.Entry<String, String> entry : metaData.getProperties().entrySet()) {
                    // Keys and values must not contain ',', and values should not contain ':',
                    // since reading splits on both.
                    joiner.add(entry.getKey().concat(":").concat(entry.getValue()));
                }
            }
            // Write failures are logged, not thrown. Without a meta file, persistence is later
            // derived from the content file extension.
            FileUtils.writeStringToFile(this.createMetaStorageFile(dataID), joiner.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            this.logger.error("instance ID={}, message=Failed to persist meta data for data {}.", this.getInstanceId(), dataID, e);
        }
    }

    @Override
    protected boolean uniqiueEncryptionKeyExists(final DataID dataID) {
        return this.getStorageEncryptionKeyFile(dataID).exists();
    }

    /**
     * Converts string content of meta file to {@link MetaData} object.
     * 
     * @param content string content of meta file
     * @return initialized {@link MetaData} object
     */
    private MetaData createMetaDataFromFileContent(final String content) {
        // The format is the one storeMetaData writes, read by position:
        // persistence,size,charset,contentType[,key:value...]. For example
        // "PERSISTENT,2048,UTF-8,text/plain,owner:batch". Malformed content (an unknown enum name,
        // a bad number, a missing field) throws a runtime exception, which getStorageMetaData does
        // not catch.
        String[] fields = content.trim().split(",");
        DataPersistenceEnum persistence = DataPersistenceEnum.valueOf(fields[0]);
        long size = Long.parseLong(fields[1]);
        Charset charset = Charset.forName(fields[2].equals("null") ? null : fields[2]);
        // StringJoiner writes a null content type as the text "null", which is mapped back to null
        // here.
        String contentType = fields[3].equals("null") ? null : fields[3];
        Map<String, String> properties = new HashMap<String, String>();
        if (fields.length > 4) {
            for (int i = 4; i < fields.length; i++) {
                // The limit keeps an empty value after the ':'.
                String[] property = fields[i].split(":", -1);
                properties.put(property[0], property[1]);
            }
        }
        return new MetaDataImpl(persistence, size, charset, contentType, properties);
    }

    private File createMetaStorageFile(final DataID dataID) {
        return new File(this.getStorageDataFolder(dataID), dataID.toString().concat(META_EXTENSION));
    }

    private File createStorageDataFile(final DataID dataID, final DataPersistenceEnum persistence) {
        return new File(this.getStorageDataFolder(dataID), dataID.toString().concat(this.resolveFileExtension(persistence)));
    }

    private File createStorageEncryptionKeyFile(final DataID dataID) {
        return new File(this.getStorageEncryptionKeyFolder(dataID), dataID.toString().concat(KEY_EXTENSION));
    }

    private DataID createTemporaryDataFile(final DataID dataID, final DataPersistenceEnum currentPersistence,
            final DataPersistenceEnum targetPersistence) throws DataPersistenceException {
        DataID tempDataID = DataID.create(this.getInstanceId(), dataID.getDataType());
        // The read side decodes with the current persistence and the write side encodes with the
        // target one. The output stream closes before the input stream. On failure the partial
        // temporary file is removed before rethrowing.
        try (InputStream inputStream = this.getInputStream(dataID, currentPersistence)) {
            try (OutputStream outputStream = this.getPersistentDataOutputStream(tempDataID, targetPersistence)) {
                IOUtils.copy(inputStream, outputStream);
            }
        } catch (IOException e) {
            FileUtils.deleteQuietly(this.getStorageDataFile(tempDataID, targetPersistence));
            throw new DataPersistenceException(e.getMessage(), e);
        }
        return tempDataID;
    }

    /**
     * Creates temporary encrypted data file. Bytes are copied using current encryption key and current persistence type.
     * 
     * @param dataID data ID
     * @param persistence current persistence type
     * @return data ID of the temporary data file
     */
    private DataID createTemporaryDataFileWithActiveEncryption(final DataID dataID, final DataPersistenceEnum persistence)
            throws DataPersistenceException {
        DataID tempDataID = DataID.create(this.getInstanceId(), dataID.getDataType());

        // The stored bytes are decompressed when the cipher text was compressed, then wrapped in
        // the inactive cipher, so they are decrypted with the previous key before being rewritten.
        try (InputStream stored = this.getStorageDataInputStream(dataID, persistence);
                InputStream inputStream = this.getDataSecurityService()
                .getInactiveCipherInputStream(persistence.isCompressed() ? new GZIPInputStream(stored) : stored)) {
            try (OutputStream outputStream = this.getPersistentDataOutputStream(tempDataID, persistence)) {
                IOUtils.copy(inputStream, outputStream);
            }
        } catch (IOException e) {
            FileUtils.deleteQuietly(this.getStorageDataFile(tempDataID, persistence));
            throw new DataPersistenceException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            FileUtils.deleteQuietly(this.getStorageDataFile(tempDataID, persistence));
            throw new DataPersistenceException(String.format("dataid=%s, message=Failed to create decrypted input stream., reason=%s",
                    dataID.toString(), e.getMessage()), e);
        }
        return tempDataID;
    }

    /**
     * Creates temporary encrypted encryption key file. Bytes are copied using current encryption key.
     * 
     * @param dataID data ID
     * @return data ID of the temporary encryption key file
     */
    private DataID createTemporaryEncryptionKeyFileWithActiveEncryption(final DataID dataID) throws DataPersistenceException {
        DataID tempDataID = DataID.create(this.getInstanceId(), dataID.getDataType());

        try (InputStream inputStream = this.getDataSecurityService()
                .getInactiveCipherInputStream(this.getStorageEncryptionKeyInputStream(dataID))) {
            try (OutputStream outputStream = this.getPersistentEncryptionKeyOutputStream(tempDataID)) {
                IOUtils.copy(inputStream, outputStream);
            }
        } catch (IOException e) {
            FileUtils.deleteQuietly(this.getStorageEncryptionKeyFile(tempDataID));
            throw new DataPersistenceException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            FileUtils.deleteQuietly(this.getStorageEncryptionKeyFile(tempDataID));
            throw new DataPersistenceException(String.format("dataid=%s, message=Failed to create decrypted input stream., reason=%s",
                    dataID.toString(), e.getMessage()), e);
        }
        return tempDataID;
    }

    /**
     * Only the hour folder is removed, and only when empty; the day folder stays. Data and meta
     * files share this folder, so whichever of them is deleted last removes it.
     */
    private void deleteEmptyStorageDataFolder(final DataID dataID) {
        File directory = this.resolveStorageDataFolder(dataID);
        if (directory.exists() && directory.list().length == 0) {
            FileUtils.deleteQuietly(directory);
        }
    }

    private void deleteEmptyStorageEncryptionKeyFolder(final DataID dataID) {
        File directory = this.resolveStorageEncryptionKeyFolder(dataID);
        if (directory.exists() && directory.list().length == 0) {
            FileUtils.deleteQuietly(directory);
        }
    }

    private DataPersistenceEnum getPersistenceFromContentFile(final DataID dataID) {
        DataPersistenceEnum persistence = DataPersistenceEnum.UNKNOWN;
        try {
            File file = this.getStorageDataFile(dataID, DataPersistenceEnum.PERSISTENT);
            if (file.exists()) {
                persistence = this.getPersistenceFromContentFile(file);
            }
        } catch (Exception e) {
            // Any failure while inspecting the file leaves the result UNKNOWN, so the caller moves
            // on to its CACHED default.
            this.logger.warn("Failed to resolve data persistence type from data content file. Reason: {}. {}", e.getMessage(), e);
        }
        return persistence;
    }

    /**
     * Resolves file content persistence type using file extension.
     * 
     * @param file file
     * @return persistence match or {@link DataPersistenceEnum#UNKNOWN} if matching persistence type not found
     */
    private DataPersistenceEnum getPersistenceFromContentFile(final File file) {
        String fileName = file.getName();
        // Only the last extension counts, so "id.data.gz" gives ".gz".
        String extension = ".".concat(FilenameUtils.getExtension(fileName));
        long cacheMaxSize = this.getDataCacheService().getMaxBytes();

        if (extension.equals(DATA_EXTENSION)) {
            // The cached flag is not part of the file name, so it is inferred from size. A file
            // larger than the cache maximum is PERSISTENT, otherwise CACHED_PERSISTENT. With a
            // 1,048,576-byte maximum, a 2,000,000-byte file gives PERSISTENT, and a file of
            // exactly 1,048,576 bytes gives CACHED_PERSISTENT. The stored size is compared, so
            // compressed or encrypted files are judged by their on-disk length.
            return file.length() > cacheMaxSize ? DataPersistenceEnum.PERSISTENT : DataPersistenceEnum.CACHED_PERSISTENT;

        } else if (extension.equals(GZIP_EXTENSION)) {
            return file.length() > cacheMaxSize ? DataPersistenceEnum.COMPRESSED : DataPersistenceEnum.CACHED_COMPRESSED;

        } else if (extension.equals(ENCRYPTED_EXTENSION)) {
            return this.getPersistenceFromEncryptedContentFile(file);
        }
        return DataPersistenceEnum.UNKNOWN;
    }

    private DataPersistenceEnum getPersistenceFromEncryptedContentFile(final File file) {
        String fileName = file.getName();
        // Strips the trailing .crypt and reads the extension before it: "id.data.gz.crypt" yields
        // ".gz" and "id.data.crypt" yields ".data".
        String extension = ".".concat(FilenameUtils.getExtension(fileName.substring(0, fileName.lastIndexOf('.'))));
        long cacheMaxSize = this.getDataCacheService().getMaxBytes();

        if (extension.equals(GZIP_EXTENSION)) {
            return file.length() > cacheMaxSize ? DataPersistenceEnum.COMPRESSED_ENCRYPTED :
                    DataPersistenceEnum.CACHED_COMPRESSED_ENCRYPTED;
        }
        return file.length() > cacheMaxSize ? DataPersistenceEnum.ENCRYPTED : DataPersistenceEnum.CACHED_ENCRYPTED;
    }

    private DataPersistenceEnum getPersistenceFromMetaDataFile(final DataID dataID) {
        MetaData metaData;
        File metaFile = this.createMetaStorageFile(dataID);

        if (metaFile.exists()) {
            if ((metaData = this.getStorageMetaData(dataID)) != null) {
                return metaData.getPersistence() != null ? metaData.getPersistence() : DataPersistenceEnum.UNKNOWN;
            }
        }
        return DataPersistenceEnum.UNKNOWN;
    }

    /**
     * Looks for the exact name of the given persistence first. If that file is missing, it takes
     * the first file in the hour folder named "<id>.*" whose last extension is not .meta or .key.
     * The exclusion matters because, without a separate key directory, keys and data can resolve
     * to the same root and share hour folders. An ID keeps one content file, which writes see to
     * in getStorageDataFileOutputStream. If nothing matches, the
     * non-existent exact path is returned, so callers check exists().
     */
    private File getStorageDataFile(final DataID dataID, final DataPersistenceEnum persistence) {
        File file = new File(this.resolveStorageDataFolder(dataID), dataID.toString().concat(this.resolveFileExtension(persistence)));
        if (!file.exists()) {
            FileFilter fileFilter = new WildcardFileFilter(dataID.toString().concat(".*"));

            File[] files = this.resolveStorageDataFolder(dataID).listFiles(fileFilter);
            if (files != null && files.length > 0) {
                for (File candidateFile : files) {
                    String extension = ".".concat(FilenameUtils.getExtension(candidateFile.getName()));
                    if (!extension.equals(META_EXTENSION) && !extension.equals(KEY_EXTENSION)) {
                        file = candidateFile;
                        break;
                    }
                }
            }
        }
        return file;
    }

    private InputStream getStorageDataFileInputStream(final DataID dataID, final DataPersistenceEnum persistence)
            throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(this.getStorageDataFile(dataID, persistence)));
    }

    private OutputStream getStorageDataFileOutputStream(final DataID dataID, final DataPersistenceEnum persistence)
            throws FileNotFoundException {
        // FileOutputStream truncates an existing file. createStorageDataFile makes sure the folder
        // exists first. Each ID keeps one content file, so one under another persistence, such as
        // the empty plain file of data created empty, is removed first.
        File file = this.createStorageDataFile(dataID, persistence);
        for (DataPersistenceEnum other : DataPersistenceEnum.values()) {
            File otherFile = this.createStorageDataFile(dataID, other);
            if (!otherFile.equals(file)) {
                FileUtils.deleteQuietly(otherFile);
            }
        }
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    private File getStorageEncryptionKeyFile(final DataID dataID) {
        return new File(this.resolveStorageEncryptionKeyFolder(dataID), dataID.toString().concat(KEY_EXTENSION));
    }

    private InputStream getStorageEncryptionKeyFileInputStream(final DataID dataID) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(this.getStorageEncryptionKeyFile(dataID)));
    }

    private OutputStream getStorageEncryptionKeyFileOutputStream(final DataID dataID) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(this.createStorageEncryptionKeyFile(dataID)));
    }

    /**
     * Creates the folder on demand. Meta-file lookups also come through here via
     * createMetaStorageFile, so even a read can create an empty hour folder.
     */
    private File getStorageDataFolder(final DataID dataID) {
        File storageFolder = this.resolveStorageDataFolder(dataID);
        if (!storageFolder.exists()) {
            storageFolder.mkdirs();
        }
        return storageFolder;
    }

    private File getStorageEncryptionKeyFolder(final DataID dataID) {
        File storageFolder = this.resolveStorageEncryptionKeyFolder(dataID);
        if (!storageFolder.exists()) {
            storageFolder.mkdirs();
        }
        return storageFolder;
    }

    /**
     * Extensions stack in the fixed order .data, .gz, .crypt, so compressed and encrypted gives
     * ".data.gz.crypt". getPersistenceFromEncryptedContentFile relies on .crypt coming last.
     */
    private String resolveFileExtension(final DataPersistenceEnum persistence) {
        String extension = DATA_EXTENSION;
        if (persistence.isCompressed()) {
            extension = extension.concat(GZIP_EXTENSION);
            if (persistence.isEncrypted()) {
                extension = extension.concat(ENCRYPTED_EXTENSION);
            }
        } else if (persistence.isEncrypted()) {
            extension = extension.concat(ENCRYPTED_EXTENSION);
        }
        return extension;
    }

    /**
     * Resolves root directory for this manager based on user input or system properties.
     * 
     * @param archiveDirectory directory path, or blank to use system property {@value FileDataManager#PROPERTY_ARCHIVE_PATH}
     * @return directory resolved or <code>null</code> if no existing directory was found
     */
    private File resolvePersistentDirectoryRootFolder(final String archiveDirectory) {
        File directory;

        // A non-blank argument is used only if it names an existing directory. Otherwise the
        // archive property is used, with user.home as that property's default. If no existing
        // directory is found, null is returned, and later paths resolve against the working
        // directory, since new File(null, child) equals new File(child).
        String resolvedArchiveDirectory = isNotBlank(archiveDirectory) ? archiveDirectory : this.getProperty(PROPERTY_ARCHIVE_PATH);
        if (isNotBlank(resolvedArchiveDirectory)) {
            directory = new File(resolvedArchiveDirectory);
            if (directory.exists() && directory.isDirectory()) {
                return directory;
            }
        }

        directory = new File(this.getProperty(PROPERTY_ARCHIVE_PATH, System.getProperty("user.home")));
        if (directory.exists() && directory.isDirectory()) {
            return directory;
        }
        return null;
    }

    /**
     * Data is stored under <root>/<yyyyMMdd>/<HH>, taken from the ID's epoch in UTC, so the ID
     * alone fixes the folder and local time-zone changes cannot move it. For example, an epoch of
     * 5,400,000 ms falls into hour folder 01 of the first day.
     */
    private File resolveStorageDataFolder(final DataID dataID) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(dataID.getEpoch()), ZoneOffset.UTC);
        return new File(this.persistentDataDirectory, DateTimeFormatter.ofPattern("yyyyMMdd").format(dateTime).concat(File.separator)
                .concat(DateTimeFormatter.ofPattern("HH").format(dateTime)));
    }

    /**
     * Uses the same day and hour layout as the data folder, so a key and its data share the
     * relative path under their respective roots.
     */
    private File resolveStorageEncryptionKeyFolder(final DataID dataID) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(dataID.getEpoch()), ZoneOffset.UTC);
        return new File(this.persistentKeyDirectory, DateTimeFormatter.ofPattern("yyyyMMdd").format(dateTime).concat(File.separator)
                .concat(DateTimeFormatter.ofPattern("HH").format(dateTime)));
    }
}
