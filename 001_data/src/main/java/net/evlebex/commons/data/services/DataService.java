package net.evlebex.commons.data.services;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.List;

import net.evlebex.commons.data.ByteData;
import net.evlebex.commons.data.CompositeData;
import net.evlebex.commons.data.Data;
import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.HTMLData;
import net.evlebex.commons.data.JSONData;
import net.evlebex.commons.data.ObjectData;
import net.evlebex.commons.data.TextData;
import net.evlebex.commons.data.XMLData;
import net.evlebex.commons.data.XMLNSData;
import net.evlebex.commons.data.YAMLData;
import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.exceptions.DataAlreadyExistsException;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;

import org.w3c.dom.Document;

/**
 * Data service interface
 */
public interface DataService {

	/**
	 * Creates and returns a new ByteData object with the given byte array as
	 * content & persistence type value
	 *
	 * @param byteArray byte array to use as content
	 * @param persistence persistence type value to use
	 * 
	 * @return a new ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new ByteData object
	 */
	ByteData createByteData(byte[] byteArray, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new ByteData object with the given persistence type
	 * value
	 *
	 * @param persistence persistence type value to use
	 * 
	 * @return a new ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new ByteData object
	 */
	ByteData createByteData(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new ByteData object with content from the given file as
	 * well as with the persistence type value
	 *
	 * @param file file to read the content from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new ByteData object
	 */
	ByteData createByteData(File file, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new ByteData object with content from the given input
	 * stream as well as with the persistence type value. <b>Note!</b> This method
	 * is closing the given input stream!
	 *
	 * @param is input stream to read the content from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new ByteData object
	 */
	ByteData createByteData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new ByteData object with content from the given String
	 * as well as with the persistence type value
	 *
	 * @param string String to use as input
	 * @param charset charset to use for String to byte [] conversion
	 * @param persistence persistence type value to use
	 * 
	 * @return a new ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new ByteData object
	 */
	ByteData createByteData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException;

	/**
	 * Creates and returns a new ByteData object with content from the given
	 * Throwable object as well as with the persistence type value
	 *
	 * @param throwable Throwable object to use as input
	 * @param persistence persistence type value to use
	 * 
	 * @return a new ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new ByteData object
	 */
	ByteData createByteData(Throwable throwable, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new CompositeData object with the given persistence
	 * type value
	 * 
	 * @param persistence persistence type value to use
	 * 
	 * @return a new CompositeData object
	 * 
	 * @throws DataPersistenceException if failed to create a new CompositeData
	 *                                  object
	 */
	CompositeData createCompositeData(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new Data object with the given content as byte array &
	 * persistence type value
	 *
	 * @param dataID data ID to to use
	 * @param byteArray byte array to use as content
	 * @param persistence persistence type value to use
	 * 
	 * @return a new Data object as ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new data object
	 */
	Data createData(DataID dataID, byte[] byteArray, DataPersistenceEnum persistence)
			throws DataPersistenceException, DataAlreadyExistsException;

	/**
	 * Creates and returns a new Data object with the given persistence type value
	 *
	 * @param dataID data ID to to use
	 * @param persistence persistence type value to use
	 * 
	 * @return a new Data object as ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new data object
	 */
	Data createData(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException,
			DataAlreadyExistsException;

	/**
	 * Creates and returns a new Data object from the given File as well as with the
	 * persistence type value
	 *
	 * @param dataID data ID to to use
	 * @param file file to read content from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new Data object as ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new data object
	 */
	Data createData(DataID dataID, File file, DataPersistenceEnum persistence) throws DataPersistenceException,
			DataAlreadyExistsException;

	/**
	 * Creates and returns a new Data object from the given InputStream as well as
	 * with the persistence type value. <b>Note!</b> This method is closing the
	 * given input stream!
	 *
	 * @param dataID data ID to to use
	 * @param is input stream to read content from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new Data object as ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new data object
	 */
	Data createData(DataID dataID, InputStream is, DataPersistenceEnum persistence)
			throws DataPersistenceException, DataAlreadyExistsException;

	/**
	 * Creates and returns a new Data object from the given String as well as with
	 * the persistence type value
	 *
	 * @param dataID data ID to to use
	 * @param string String to use as content
	 * @param charset charset to use for String to byte [] conversion
	 * @param persistence persistence type value to use
	 * 
	 * @return a new Data object as ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new data object
	 */
	Data createData(DataID dataID, String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException, DataAlreadyExistsException;

	/**
	 * Creates and returns a new Data object from the given Throwable object as well
	 * as with the persistence type value
	 *
	 * @param dataID data ID to to use
	 * @param throwable Throwable object to use as content
	 * @param persistence persistence type value to use
	 * 
	 * @return a new Data object as ByteData object
	 * 
	 * @throws DataPersistenceException if failed to create a new data object
	 */
	Data createData(DataID dataID, Throwable throwable, DataPersistenceEnum persistence)
			throws DataPersistenceException, DataAlreadyExistsException;

	/**
	 * Creates and returns a new HTMLData object with the given persistence type
	 * value
	 * 
	 * @param persistence persistence type value to use
	 * 
	 * @return a new HTMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new HTMLData object
	 */
	HTMLData createHtmlData(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new HTMLData object with the given String as HTML (XML)
	 * data as well as with the persistence type value
	 *
	 * @param html HTML (XML) data as String to use
	 * @param charset charset to use for String to byte [] conversion
	 * @param persistence persistence type value to use
	 * 
	 * @return a new HTMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new HTMLData object
	 */
	HTMLData createHtmlData(String html, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException;

	/**
	 * Creates and returns a new JSONData object with the given persistence type
	 * value
	 * 
	 * @param persistence persistence type value to use
	 * 
	 * @return a new JSONData object
	 * 
	 * @throws DataPersistenceException if failed to create a new JSONData object
	 */
	JSONData createJsonData(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new JSONData object from the given File as well as with
	 * the persistence type value
	 *
	 * @param file file to read JSON data from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new JSONData object
	 * 
	 * @throws DataPersistenceException if failed to create a new JSONData object
	 */
	JSONData createJsonData(File file, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new JSONData object from the given InputStream as well
	 * as with the persistence type value. <b>Note!</b> This method is closing the
	 * given input stream!
	 *
	 * @param is input stream to read JSON data from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new JSONData object
	 * 
	 * @throws DataPersistenceException if failed to create a new JSONData object
	 */
	JSONData createJsonData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new JSONData object from the given Object as well as
	 * with the persistence type value
	 *
	 * @param object object to write as JSON data
	 * @param persistence persistence type value to use
	 * 
	 * @return a new JSONData object
	 * 
	 * @throws DataPersistenceException if failed to create a new JSONData object
	 */
	JSONData createJsonData(Object object, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new JSONData object from the given String as well as
	 * with the persistence type value
	 *
	 * @param json JSON data as String to use
	 * @param charset charset to use for String to byte [] conversion
	 * @param persistence persistence type value to use
	 * 
	 * @return a new JSONData object
	 * 
	 * @throws DataPersistenceException if failed to create a new JSONData object
	 */
	JSONData createJsonData(String json, Charset charset, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new ObjectData object with the given persistence type
	 * value
	 * 
	 * @param persistence persistence type value to use
	 * 
	 * @return a new ObjectData object
	 * 
	 * @throws DataPersistenceException if failed to create a new ObjectData object
	 */
	ObjectData createObjectData(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new ObjectData object from the given Object as well as
	 * with the persistence type value
	 *
	 * @param object object to write as serialized data
	 * @param persistence persistence type value to use
	 * 
	 * @return a new ObjectData object
	 * 
	 * @throws DataPersistenceException if failed to create a new ObjectData object
	 */
	ObjectData createObjectData(Object object, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new TextData object with the given persistence type
	 * value
	 * 
	 * @param persistence persistence type value to use
	 * 
	 * @return a new TextData object
	 * 
	 * @throws DataPersistenceException if failed to create a new TextData object
	 */
	TextData createTextData(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new TextData object with the given String as content as
	 * well as with the persistence type value
	 *
	 * @param string String to use as content
	 * @param charset charset to use for String to byte [] conversion
	 * @param persistence persistence type value to use
	 * 
	 * @return a new TextData object
	 * 
	 * @throws DataPersistenceException if failed to create a new TextData object
	 */
	TextData createTextData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException;

	/**
	 * Creates and returns a new YAMLData object with the given persistence type
	 * value
	 * 
	 * @param persistence persistence type value to use
	 * 
	 * @return a new YAMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new YAMLData object
	 */
	YAMLData createYamlData(DataPersistenceEnum persistence) throws DataPersistenceException;
	
	/**
	 * Creates and returns a new YAMLData object from the given Object as well as
	 * with the persistence type value
	 *
	 * @param object object to write as YAML data
	 * @param persistence persistence type value to use
	 * 
	 * @return a new YAMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new YAMLData object
	 */
	YAMLData createYamlData(Object object, DataPersistenceEnum persistence) throws DataPersistenceException;
	
	/**
	 * Creates and returns a new YAMLData object from the given File as well as with
	 * the persistence type value
	 *
	 * @param file file to read YAML data from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new YAMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new YAMLData object
	 */
	YAMLData createYamlData(File file, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new YAMLData object from the given InputStream as well
	 * as with the persistence type value. <b>Note!</b> This method is closing the
	 * given input stream!
	 *
	 * @param is input stream to read YAML data from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new YAMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new YAMLData object
	 */
	YAMLData createYamlData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new YAMLData object from the given String as well as
	 * with the persistence type value
	 *
	 * @param yaml YAML data as String to use
	 * @param charset charset to use for String to byte [] conversion
	 * @param persistence persistence type value to use
	 * 
	 * @return a new YAMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new YAMLData object
	 */
	YAMLData createYamlData(String yaml, Charset charset, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLData object with the given persistence type
	 * value
	 * 
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLData object
	 */
	XMLData createXMLData(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLData object from the given Document as well as
	 * with the persistence type value
	 *
	 * @param document XML document to use
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLData object
	 */
	XMLData createXMLData(Document document, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLData object from the given file as well as with
	 * the persistence type value
	 *
	 * @param file file to read XML data from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLData object
	 */
	XMLData createXMLData(File file, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLData object from the given inputStream as well
	 * as with the persistence type value. <b>Note!</b> This method is closing the
	 * given input stream!
	 *
	 * @param is input stream to read XML data from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLData object
	 */
	XMLData createXMLData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLData object from the given String as well as
	 * with the persistence type value
	 *
	 * @param xml XML data as String to use
	 * @param charset charset to use for String to byte [] conversion
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLData object
	 */
	XMLData createXMLData(String xml, Charset charset, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLNSData object with the given persistence type
	 * value
	 * 
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLNSData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLNSData object
	 */
	XMLNSData createXMLNSData(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLNSData object from the given Document as well as
	 * with the persistence type value
	 *
	 * @param document XML document to use
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLNSData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLNSData object
	 */
	XMLNSData createXMLNSData(Document document, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLNSData object from the given file as well as
	 * with the persistence type value
	 *
	 * @param file file to read XML data from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLNSData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLNSData object
	 */
	XMLNSData createXMLNSData(File file, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLNSData object from the given InputStream as well
	 * as with the persistence type value. <b>Note!</b> This method is closing the
	 * given input stream!
	 *
	 * @param is input stream to read XML data from
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLNSData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLNSData object
	 */
	XMLNSData createXMLNSData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Creates and returns a new XMLNSData object from the given String as well as
	 * with the persistence type value
	 *
	 * @param xml XML data as String to use
	 * @param charset charset to use for String to byte [] conversion
	 * @param persistence persistence type value to use
	 * 
	 * @return a new XMLNSData object
	 * 
	 * @throws DataPersistenceException if failed to create a new XMLNSData object
	 */
	XMLNSData createXMLNSData(String xml, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException;

	/**
	 * Deletes the data entry corresponding to the given data ID
	 * 
	 * @param dataID data ID to use for lookup
	 * 
	 * @throws DataPersistenceException if failed to delete a data entry
	 */
	void deleteData(DataID dataID) throws DataPersistenceException;

	/**
	 * Delete data entries corresponding to the given data IDs
	 * 
	 * @param dataIDs data IDs to use for lookup
	 * 
	 * @throws DataPersistenceException if failed to delete data entries
	 */
	void deleteData(List<DataID> dataIDs) throws DataPersistenceException;

	/**
	 * Gets returns Data object corresponding to the given data ID
	 * 
	 * @param dataID data ID to use for fetching correct Data object
	 * 
	 * @return Data object or null if not found with given key
	 * 
	 * @throws DataPersistenceException if failed to get Data object
	 */
	Data getData(DataID dataID) throws DataPersistenceException;

	/**
	 * Gets returns Data object corresponding to the given data ID and persistence
	 * type
	 * 
	 * @param dataID data ID to use for fetching correct Data object
	 * @param persistence persistence type
	 * 
	 * @return Data object or null if not found with given keys
	 * 
	 * @throws DataPersistenceException if failed to get Data object
	 */
	Data getData(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Get data IDs corresponding to all persisted data objects
	 * 
	 * @return list of all persisted data IDs or empty list if there are none
	 * 
	 * @throws DataPersistenceException if failed to get data IDs
	 */
	List<DataID> getPersistedDataIds() throws DataPersistenceException;

	/**
	 * Get data IDs corresponding to the given persistence type
	 * 
	 * @param persistence persistence type
	 * 
	 * @return list of all persisted data IDs or empty list if there are none
	 * 
	 * @throws DataPersistenceException if failed to get data IDs
	 */
	List<DataID> getPersistedDataIds(DataPersistenceEnum persistence) throws DataPersistenceException;

	/**
	 * Get data IDs corresponding to the given persistence types
	 * 
	 * @param persistences list of persistence types
	 * 
	 * @return list of all persisted data IDs or empty list if there are none
	 * 
	 * @throws DataPersistenceException if failed to get data IDs
	 */
	List<DataID> getPersistedDataIds(List<DataPersistenceEnum> persistences) throws DataPersistenceException;

	/**
	 * Re-encrypts/updates all the persisted data with updated encryption
	 * information.
	 * 
	 * @throws DataPersistenceException if failed to re-encrypt data
	 */
	void reencryptData() throws DataPersistenceException;

	/**
	 * Re-encrypts/updates all the persisted data with updated encryption
	 * information.
	 * 
	 * @param skipErrors in case of possible errors, continue re-encrypting
	 * 
	 * @throws DataPersistenceException if failed to re-encrypt data
	 */
	void reencryptData(boolean skipErrors) throws DataPersistenceException;

	/**
	 * Re-encrypts/updates all the persisted data with updated encryption
	 * information which is newer than the given timestamp.
	 * 
	 * @param timestamp threshold timestamp for re-encryption. If {@code null} then
	 *                  all the data is re-encrypted.
	 * 
	 * @throws DataPersistenceException if failed to re-encrypt data
	 */
	void reencryptData(Instant timestamp) throws DataPersistenceException;

	/**
	 * Re-encrypts/updates all the persisted data with updated encryption
	 * information which is newer than the given timestamp.
	 * 
	 * @param timestamp  threshold timestamp for re-encryption. If {@code null} then
	 *                   all the data is re-encrypted.
	 * @param skipErrors in case of possible errors, continue re-encrypting
	 * 
	 * @throws DataPersistenceException if failed to re-encrypt data
	 */
	void reencryptData(Instant timestamp, boolean skipErrors) throws DataPersistenceException;

	/**
	 * Sets the default data manager to be used by the service
	 * 
	 * @param newDataManager data manager instance
	 */
	void setDataManager(DataManager newDataManager);
}
