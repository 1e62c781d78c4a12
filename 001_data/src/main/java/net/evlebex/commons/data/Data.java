package net.evlebex.commons.data;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.exceptions.DataAlreadyExistsException;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;

/**
 * Base interface for data objects.
 * <p>
 * Data objects are handling actual data content with various data type specific implementations. Data is always 
 * handled via {@link DataManager} object.
 */
public interface Data {

    /**
     * Registers the ID as a user of this data. While any ID is registered, release() keeps the
     * data in the data manager.
     */
    void associate(Object id);

    /**
     * Changes data manager and keeps the data from the old data manager.
     * 
     * @param newDataManager - Latest data manager implementation which can be null. If null, data manager is not
     *        changed.
     * @throws DataPersistenceException exception with data persistence and data manager usage
     * @throws DataAlreadyExistsException exception if data with existing data ID already exists on the data manager
     */
    void changeDataManager(DataManager newDataManager) throws DataPersistenceException,
            DataAlreadyExistsException;

    /**
     * Changes data manager with optional support to remove the data from current data manager.
     * 
     * @param newDataManager - Latest data manager implementation which can be null. If null, data manager is not
     *        changed.
     * @param deleteFromCurrent - true if data will be permanently deleted from old data manager. If false, data is 
     *        kept on the old data manager.
     * @throws DataPersistenceException exception with data persistence and data manager usage
     * @throws DataAlreadyExistsException exception if data with existing data ID already exists on the data manager
     */
    void changeDataManager(DataManager newDataManager, boolean deleteFromCurrent) throws DataPersistenceException,
            DataAlreadyExistsException;

    /**
     * Moves the stored content to the given persistence and records it in the metadata.
     */
    void changePersistence(DataPersistenceEnum type) throws DataPersistenceException;

    /**
     * Removes a user ID. An ID that was never associated is ignored.
     */
    void disassociate(Object id);

    byte[] getByteArray() throws DataPersistenceException;

    Charset getCharset();

    String getContentType();

    String getCustomProperty(String name);

    DataID getDataID();

    DataTypeEnum getDataType();

    InputStream getInputStream() throws DataPersistenceException;

    MetaData getMetaData();

    OutputStream getOutputStream() throws DataPersistenceException;

    DataPersistenceEnum getPersistence();

    long getSize();

    String getString() throws DataPersistenceException;

    /**
     * True while at least one ID is associated.
     */
    boolean isAssociated();

    /**
     * Re-encrypts the data content in the data manager.
     * 
     * @throws DataPersistenceException exception with data persistence and data manager usage
     */
    void reencrypt() throws DataPersistenceException;

    /**
     * Closes possible internal resources needed by data manager, but does not remove the data from it.
     */
    void release();

    /**
     * The metadata setters save to the data manager right away when the value changes.
     */
    void setCharset(Charset charset);

    void setContentType(String contentType);

    void setCustomProperty(String name, String value);

    /**
     * For single data objects the content is written under the current persistence. Composite data
     * appends a new part instead.
     */
    void write(byte[] byteArray) throws DataPersistenceException;

    void write(File file) throws DataPersistenceException;

    void write(InputStream is) throws DataPersistenceException;

    void write(String string, Charset charset) throws DataPersistenceException;

    void write(Throwable throwable) throws DataPersistenceException;

}
