/*
 * Base for data objects whose content lives in a DataManager under a DataID, while a local copy of
 * the metadata is kept here. Content reads and writes go straight to the manager using the
 * persistence recorded in the metadata. Metadata changes build a new MetaDataImpl and are saved to
 * the manager only when its hash differs from the last saved one. A set of association IDs stops
 * the manager from releasing the data while anyone still holds it. Subclasses fix the accepted
 * data type through getControlDataType, which the constructor checks against the ID.
 */
package net.evlebex.commons.data;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.exceptions.DataAlreadyExistsException;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractData implements Data {

    /**
     * Manager that stores the content and metadata; changeDataManager replaces it only after
     * everything has been copied over.
     */
    protected DataManager dataManager;
    protected DataID dataID;
    /**
     * IDs of the current holders; while it is not empty, release leaves the data in the manager.
     * Adding the same ID twice counts once, since it is a set.
     */
    protected Set<Object> associations;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Hash of the metadata as last saved, or as built in the constructor; saveMetaData writes only
     * when the current hash differs. So a content type filled in by validateMetaData is not saved
     * on its own, only together with the next change that alters the hash.
     */
    private int metaDataHash;
    /**
     * Each update replaces this with a new MetaDataImpl instead of changing the current one.
     */
    private MetaData metaData;

    /**
     * The ID is validated first because validateMetaData reads its type and its debug log reads
     * the dataID field. Throws IllegalArgumentException when the ID type differs from
     * getControlDataType.
     */
    AbstractData(DataID dataID, DataManager dataManager, MetaData metaData) {
        this.dataID = validateDataID(dataID);
        this.dataManager = dataManager;
        this.metaData = validateMetaData(dataID, metaData);
        this.metaDataHash = this.metaData.hashCode();
        this.associations = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * Identity rests only on the data ID, so two objects for the same ID are equal even with
     * different managers or metadata.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AbstractData)) {
            return false;
        }
        AbstractData castObj = (AbstractData) obj;
        return Objects.equals(dataID, castObj.dataID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataID);
    }

    @Override
    public void associate(Object id) {
        synchronized (associations) {
            associations.add(id);
        }
    }

    @Override
    public void changeDataManager(DataManager newDataManager) throws DataPersistenceException, DataAlreadyExistsException {
        changeDataManager(newDataManager, false);
    }

    @Override
    public void changeDataManager(DataManager newDataManager, boolean deleteFromCurrent) throws DataPersistenceException,
    DataAlreadyExistsException {
        // A null manager, or one equal to the current one, leaves everything unchanged. The
        // content is read from the old manager through getByteArray. dataManager is switched only
        // at the end, so if create or a later step throws, this object still uses the old manager.
        if (newDataManager != null && !dataManager.equals(newDataManager)) {
            logger.info("Data ID={}, message=Changing data manager from instance '{}' to '{}'.", dataID,
                    dataManager.getInstanceId(), newDataManager.getInstanceId());
            // The data that the new manager serves takes the moved charset, content type and
            // properties, which also saves them there.
            Data moved = newDataManager.create(getDataID(), getByteArray(), getPersistence());
            moved.setCharset(getCharset());
            moved.setContentType(getContentType());
            getMetaData().getProperties().forEach(moved::setCustomProperty);
            // Release comes before any delete, and it is skipped with only a log line while
            // associations remain.
            this.release();
            if (deleteFromCurrent) {
                dataManager.delete(getDataID());
            }
            dataManager = newDataManager;
        }
    }

    @Override
    public void changePersistence(DataPersistenceEnum newPersistence) throws DataPersistenceException {
        // Nothing happens when the persistence is unchanged, or when the manager would refuse the
        // change without an error (a cache-only target, or encrypted to unencrypted). The manager
        // moves the data first, and only then is the local metadata rebuilt and saved under the
        // new persistence.
        if (!getPersistence().equals(newPersistence) && newPersistence.isPersisted()
                && (newPersistence.isEncrypted() || !getPersistence().isEncrypted())) {
            if (logger.isInfoEnabled()) {
                logger.info("Data ID={}, message=Changing persistence from '{}' to '{}'.", dataID,
                        getPersistence().name(), newPersistence.name());
            }
            dataManager.changeDataPersistence(dataID, newPersistence);
            updateMetaDataPersistence(newPersistence);
        }
    }

    @Override
    public void disassociate(Object id) {
        synchronized (associations) {
            logger.debug("Data ID={}, message=Disassociate ID '{}' from data", getDataID(), id);
            associations.remove(id);
        }
    }

    @Override
    public byte[] getByteArray() throws DataPersistenceException {
        // Reads with the persistence recorded in the metadata, so after changePersistence the new
        // value is used.
        return dataManager.getByteArray(dataID, getPersistence());
    }

    @Override
    public Charset getCharset() {
        return metaData.getCharset();
    }

    @Override
    public String getContentType() {
        return metaData.getContentType();
    }

    @Override
    public String getCustomProperty(String name) {
        return metaData.getProperties().get(name);
    }

    @Override
    public DataID getDataID() {
        return dataID;
    }

    @Override
    public DataTypeEnum getDataType() {
        return dataID.getDataType();
    }

    @Override
    public InputStream getInputStream() throws DataPersistenceException {
        return dataManager.getInputStream(dataID, getPersistence());
    }

    @Override
    public MetaData getMetaData() {
        return metaData;
    }

    @Override
    public OutputStream getOutputStream() throws DataPersistenceException {
        return dataManager.getOutputStream(dataID, getPersistence());
    }

    @Override
    public DataPersistenceEnum getPersistence() {
        return metaData.getPersistence();
    }

    @Override
    public long getSize() {
        // A null or negative size in the metadata means unknown, and 0 means no content yet, which
        // a later write may give. It is then read from the manager and cached in the metadata,
        // which also saves it.
        if (metaData.getDataSize() == null || metaData.getDataSize() <= 0) {
            // Example: a cached size of 0 is refreshed to 10 if the manager now reports 10, while
            // a cached 10 is returned without asking the manager.
            updateMetaDataSize(dataManager.getDataSize(dataID));
        }
        return metaData.getDataSize();
    }

    @Override
    public String getString() throws DataPersistenceException {
        // Decodes with the charset stored in the metadata, which write(String, Charset) and
        // setCharset keep up to date.
        return dataManager.getString(dataID, metaData.getPersistence(), metaData.getCharset());
    }

    @Override
    public synchronized boolean isAssociated() {
        return !associations.isEmpty();
    }

    @Override
    public void reencrypt() throws DataPersistenceException {
        dataManager.reencryptData(dataID);
    }

    @Override
    public void release() {
        // Refused, with only a log line, while any association remains; callers must disassociate
        // every ID first.
        if (!isAssociated()) {
            dataManager.release(dataID);
        } else {
            logger.info("Data ID={}, message=Cannot release data from data manager. It still have active associations.",
                    dataID);
        }
    }

    @Override
    public void setCharset(Charset charset) {
        updateMetaDataCharset(charset);
    }

    @Override
    public void setContentType(String contentType) {
        updateMetaDataContentType(contentType);
    }

    @Override
    public void setCustomProperty(String name, String value) {
        updateMetaDataCustomProperty(name, value);
    }

    @Override
    public void write(byte[] byteArray) throws DataPersistenceException {
        dataManager.write(dataID, byteArray, getPersistence());
        // Saves only if the metadata changed since the last save; the write itself leaves the
        // cached size unchanged.
        saveMetaData();
    }

    @Override
    public void write(File file) throws DataPersistenceException {
        dataManager.write(dataID, file, getPersistence());
        saveMetaData();
    }

    @Override
    public void write(InputStream is) throws DataPersistenceException {
        dataManager.write(dataID, is, getPersistence());
        saveMetaData();
    }

    @Override
    public void write(String string, Charset charset) throws DataPersistenceException {
        dataManager.write(dataID, string, charset, getPersistence());
        // Records the charset used so getString decodes with it; this saves only if it differs
        // from the stored one.
        updateMetaDataCharset(charset);
    }

    @Override
    public void write(Throwable throwable) throws DataPersistenceException {
        dataManager.write(dataID, throwable, getPersistence());
        saveMetaData();
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs at garbage collection: leftover associations are logged and cleared so that the
        // release below can free the data in the manager.
        if (associations != null && !associations.isEmpty()) {
            logger.warn(
                    "Data ID={}, message=Data was not properly disassociated after usage. This may cause extra memory consumption in data manager.",
                    dataID);
            associations.clear();
        }
        this.release();
        super.finalize();
    }

    /**
     * Data type this class accepts, checked against the ID in the constructor. It runs during the
     * superclass constructor, before subclass fields are set, so it must not depend on them.
     */
    protected abstract DataTypeEnum getControlDataType();

    protected void updateMetaDataCharset(Charset charset) {
        metaData = new MetaDataImpl(getPersistence(), metaData.getDataSize(), charset, metaData.getContentType(),
                metaData.getProperties());
        saveMetaData();
    }

    protected void updateMetaDataContentType(String contentType) {
        metaData = new MetaDataImpl(getPersistence(), metaData.getDataSize(), metaData.getCharset(), contentType,
                metaData.getProperties());
        saveMetaData();
    }

    protected void updateMetaDataCustomProperty(String name, String value) {
        // Copies into a fresh map so the previous metadata's property map is not changed; an
        // existing name is overwritten.
        Map<String, String> newProperties = new HashMap<String, String>();
        newProperties.putAll(metaData.getProperties());
        newProperties.put(name, value);
        metaData = new MetaDataImpl(getPersistence(), metaData.getDataSize(), metaData.getCharset(),
                metaData.getContentType(), newProperties);
        saveMetaData();
    }

    protected void updateMetaDataPersistence(DataPersistenceEnum persistence) {
        metaData = new MetaDataImpl(persistence, metaData.getDataSize(), metaData.getCharset(), metaData.getContentType(),
                metaData.getProperties());
        saveMetaData();
    }

    protected void updateMetaDataSize(long dataSize) {
        metaData = new MetaDataImpl(getPersistence(), dataSize, metaData.getCharset(), metaData.getContentType(),
                metaData.getProperties());
        saveMetaData();
    }

    private void saveMetaData() {
        // Example: setting the same content type twice builds metadata with the same hash, so the
        // second call writes nothing to the manager.
        if (metaDataHash != metaData.hashCode()) {
            dataManager.saveMetaData(dataID, getPersistence(), metaData);
            metaDataHash = metaData.hashCode();
        }
    }

    private DataID validateDataID(DataID dataID) {
        // The field is assigned before the check and cleared again on a mismatch.
        this.dataID = dataID;
        // Example: a ByteDataImpl given a COMPOSITE ID fails here.
        if (!getControlDataType().equals(dataID.getDataType())) {
            this.dataID = null;
            throw new IllegalArgumentException("Incorrect data ID. " + this.getClass().getName()
                    + " class expects data ID type equals to " + getControlDataType() + ". But was "
                    + dataID.getDataType() + ".");
        }
        return dataID;
    }

    private MetaData validateMetaData(DataID dataID, MetaData metaData) {
        // Null metadata becomes a default MetaDataImpl.
        MetaData newMetaData = (metaData != null ? metaData : new MetaDataImpl());
        // A content type that is already set is kept. Otherwise it is chosen from the ID type,
        // with the first matching check winning; for example, a JSON ID gets application/json. A
        // type that matches none of the checks keeps a null content type.
        if (newMetaData.getContentType() == null) {
            if (dataID.isXMLData()) {
                return validateNewMetaDataWithContentType(newMetaData, "text/xml");
            } else if (dataID.isTextData()) {
                return validateNewMetaDataWithContentType(newMetaData, "text/plain");
            } else if (dataID.isJsonData()) {
                return validateNewMetaDataWithContentType(newMetaData, "application/json");
            } else if (dataID.isYamlData()) {
                return validateNewMetaDataWithContentType(newMetaData, "text/yaml");
            } else if (dataID.isHtmlData()) {
                return validateNewMetaDataWithContentType(newMetaData, "text/html");
            } else if (dataID.isByteData() || dataID.isCompositeData()) {
                return validateNewMetaDataWithContentType(newMetaData, "application/octet-stream");
            }
        }
        return newMetaData;
    }

    /**
     * Copies every field except the content type.
     */
    private MetaData validateNewMetaDataWithContentType(MetaData metaData, String contentType) {
        logger.debug("Data ID={}, message=Resolved content-type {} for the data.", dataID, contentType);
        return new MetaDataImpl(metaData.getPersistence(), metaData.getDataSize(), metaData.getCharset(), contentType,
                metaData.getProperties());
    }

}
