/*
 * Implements DataService by delegating nearly all of its work to one DataManager, so the service
 * holds no data itself and only adapts signatures. Typed factory methods pass a DataTypeEnum to
 * the manager and cast the returned Data to the matching subtype, while the DataID variants pass
 * the caller's ID through unchanged. Object and Document variants first create an empty typed
 * instance and then write the value into it. The manager has to be installed through
 * setDataManager before any other method runs, because the constructors leave it unset.
 * Configuration and the logger come from AbstractService.
 */
package net.evlebex.commons.data.services;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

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
import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.exceptions.DataAlreadyExistsException;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;

import org.w3c.dom.Document;

/**
 * Abstract data service class
 */
public abstract class AbstractDataService extends AbstractService implements DataService {

	/**
	 * Gets its value only from setDataManager; no constructor assigns it, so it stays null until
	 * then, and every delegating method dereferences it directly, which would throw
	 * NullPointerException.
	 */
	private DataManager dataManager;

	/**
	 * Passing null makes AbstractService load its properties through PropertyUtil instead.
	 */
	protected AbstractDataService() {
		this(null);
	}

	protected AbstractDataService(Properties properties) {
		super(properties);
	}

	@Override
	public ByteData createByteData(byte[] byteArray, DataPersistenceEnum persistence) throws DataPersistenceException {
		// The manager picks the concrete class from DataTypeEnum.BYTE; the cast assumes it returns
		// a ByteData, and any other subtype would surface here as a ClassCastException. The typed
		// factories below all follow this same pattern.
		return (ByteData) dataManager.create(DataTypeEnum.BYTE, byteArray, persistence);
	}

	@Override
	public ByteData createByteData(DataPersistenceEnum persistence) throws DataPersistenceException {
		// With no content argument, the manager creates an empty instance of the requested type.
		return (ByteData) dataManager.create(DataTypeEnum.BYTE, persistence);
	}

	@Override
	public ByteData createByteData(File file, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (ByteData) dataManager.create(DataTypeEnum.BYTE, file, persistence);
	}

	@Override
	public ByteData createByteData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (ByteData) dataManager.create(DataTypeEnum.BYTE, is, persistence);
	}

	@Override
	public ByteData createByteData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException {
		return (ByteData) dataManager.create(DataTypeEnum.BYTE, string, charset, persistence);
	}

	@Override
	public ByteData createByteData(Throwable throwable, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (ByteData) dataManager.create(DataTypeEnum.BYTE, throwable, persistence);
	}

	@Override
	public CompositeData createCompositeData(DataPersistenceEnum persistence) throws DataPersistenceException {
		return (CompositeData) dataManager.create(DataTypeEnum.COMPOSITE, persistence);
	}

	@Override
	public Data createData(DataID dataID, byte[] byteArray, DataPersistenceEnum persistence)
			throws DataPersistenceException, DataAlreadyExistsException {
		// Unlike the typed factories, the caller supplies the ID and no DataTypeEnum is passed, so
		// the result stays a plain Data. These overloads are the only ones that may also end with
		// DataAlreadyExistsException from the manager.
		return dataManager.create(dataID, byteArray, persistence);
	}

	@Override
	public Data createData(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException,
			DataAlreadyExistsException {
		return dataManager.create(dataID, persistence);
	}

	@Override
	public Data createData(DataID dataID, File file, DataPersistenceEnum persistence) throws DataPersistenceException,
			DataAlreadyExistsException {
		return dataManager.create(dataID, file, persistence);
	}

	@Override
	public Data createData(DataID dataID, InputStream is, DataPersistenceEnum persistence)
			throws DataPersistenceException, DataAlreadyExistsException {
		return dataManager.create(dataID, is, persistence);
	}

	@Override
	public Data createData(DataID dataID, String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException, DataAlreadyExistsException {
		return dataManager.create(dataID, string, charset, persistence);
	}

	@Override
	public Data createData(DataID dataID, Throwable throwable, DataPersistenceEnum persistence)
			throws DataPersistenceException, DataAlreadyExistsException {
		return dataManager.create(dataID, throwable, persistence);
	}

	@Override
	public HTMLData createHtmlData(DataPersistenceEnum persistence) throws DataPersistenceException {
		return (HTMLData) dataManager.create(DataTypeEnum.HTML, persistence);
	}

	@Override
	public HTMLData createHtmlData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException {
		return (HTMLData) dataManager.create(DataTypeEnum.HTML, string, charset, persistence);
	}

	@Override
	public JSONData createJsonData(DataPersistenceEnum persistence) throws DataPersistenceException {
		return (JSONData) dataManager.create(DataTypeEnum.JSON, persistence);
	}

	@Override
	public JSONData createJsonData(File file, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (JSONData) dataManager.create(DataTypeEnum.JSON, file, persistence);
	}

	@Override
	public JSONData createJsonData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (JSONData) dataManager.create(DataTypeEnum.JSON, is, persistence);
	}

	@Override
	public JSONData createJsonData(Object object, DataPersistenceEnum persistence) throws DataPersistenceException {
		// This happens in two steps: create an empty JSONData, then write the object into it. Any
		// exception from write propagates after the manager has already created the instance.
		JSONData data = (JSONData) dataManager.create(DataTypeEnum.JSON, persistence);
		data.write(object);
		return data;
	}

	@Override
	public JSONData createJsonData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException {
		return (JSONData) dataManager.create(DataTypeEnum.JSON, string, charset, persistence);
	}

	@Override
	public ObjectData createObjectData(DataPersistenceEnum persistence) throws DataPersistenceException {
		return (ObjectData) dataManager.create(DataTypeEnum.OBJECT, persistence);
	}

	@Override
	public ObjectData createObjectData(Object object, DataPersistenceEnum persistence) throws DataPersistenceException {
		// This uses the same create-then-write order, here for a serialized object.
		ObjectData data = (ObjectData) dataManager.create(DataTypeEnum.OBJECT, persistence);
		data.write(object);
		return data;
	}

	@Override
	public TextData createTextData(DataPersistenceEnum persistence) throws DataPersistenceException {
		return (TextData) dataManager.create(DataTypeEnum.TEXT, persistence);
	}

	@Override
	public TextData createTextData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException {
		return (TextData) dataManager.create(DataTypeEnum.TEXT, string, charset, persistence);
	}

	@Override
	public YAMLData createYamlData(DataPersistenceEnum persistence) throws DataPersistenceException {
		return (YAMLData) dataManager.create(DataTypeEnum.YAML, persistence);
	}

	@Override
	public YAMLData createYamlData(File file, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (YAMLData) dataManager.create(DataTypeEnum.YAML, file, persistence);
	}

	@Override
	public YAMLData createYamlData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (YAMLData) dataManager.create(DataTypeEnum.YAML, is, persistence);
	}

	@Override
	public YAMLData createYamlData(Object object, DataPersistenceEnum persistence) throws DataPersistenceException {
		// This uses the same create-then-write order, with the object written as YAML.
		YAMLData data = (YAMLData) dataManager.create(DataTypeEnum.YAML, persistence);
		data.write(object);
		return data;
	}

	@Override
	public YAMLData createYamlData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException {
		return (YAMLData) dataManager.create(DataTypeEnum.YAML, string, charset, persistence);
	}

	@Override
	public XMLData createXMLData(DataPersistenceEnum persistence) throws DataPersistenceException {
		return (XMLData) dataManager.create(DataTypeEnum.XML, persistence);
	}

	@Override
	public XMLData createXMLData(Document document, DataPersistenceEnum persistence) throws DataPersistenceException {
		// The DOM Document is written into the freshly created XMLData rather than being passed to
		// the manager.
		XMLData data = (XMLData) dataManager.create(DataTypeEnum.XML, persistence);
		data.write(document);
		return data;
	}

	@Override
	public XMLData createXMLData(File file, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (XMLData) dataManager.create(DataTypeEnum.XML, file, persistence);
	}

	@Override
	public XMLData createXMLData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (XMLData) dataManager.create(DataTypeEnum.XML, is, persistence);
	}

	@Override
	public XMLData createXMLData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException {
		return (XMLData) dataManager.create(DataTypeEnum.XML, string, charset, persistence);
	}

	@Override
	public XMLNSData createXMLNSData(DataPersistenceEnum persistence) throws DataPersistenceException {
		return (XMLNSData) dataManager.create(DataTypeEnum.XMLNS, persistence);
	}

	@Override
	public XMLNSData createXMLNSData(Document document, DataPersistenceEnum persistence) throws DataPersistenceException {
		// This uses the same create-then-write order as the XMLData variant, but for the
		// namespace-aware type.
		XMLNSData data = (XMLNSData) dataManager.create(DataTypeEnum.XMLNS, persistence);
		data.write(document);
		return data;
	}

	@Override
	public XMLNSData createXMLNSData(File file, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (XMLNSData) dataManager.create(DataTypeEnum.XMLNS, file, persistence);
	}

	@Override
	public XMLNSData createXMLNSData(InputStream is, DataPersistenceEnum persistence) throws DataPersistenceException {
		return (XMLNSData) dataManager.create(DataTypeEnum.XMLNS, is, persistence);
	}

	@Override
	public XMLNSData createXMLNSData(String string, Charset charset, DataPersistenceEnum persistence)
			throws DataPersistenceException {
		return (XMLNSData) dataManager.create(DataTypeEnum.XMLNS, string, charset, persistence);
	}

	@Override
	public void deleteData(DataID dataID) throws DataPersistenceException {
		dataManager.delete(dataID);
	}

	@Override
	public void deleteData(List<DataID> dataIDs) throws DataPersistenceException {
		dataManager.delete(dataIDs);
	}

	@Override
	public Data getData(DataID dataID) throws DataPersistenceException {
		return dataManager.getData(dataID);
	}

	@Override
	public Data getData(DataID dataID, DataPersistenceEnum persistence) throws DataPersistenceException {
		return dataManager.getData(dataID, persistence);
	}

	@Override
	public List<DataID> getPersistedDataIds() throws DataPersistenceException {
		return dataManager.getPersistedDataIds();
	}

	@Override
	public List<DataID> getPersistedDataIds(DataPersistenceEnum persistence) throws DataPersistenceException {
		return dataManager.getPersistedDataIds(persistence);
	}

	@Override
	public List<DataID> getPersistedDataIds(List<DataPersistenceEnum> persistences) throws DataPersistenceException {
		// Collects into a HashSet so that an ID reported by several persistence types appears
		// once. For example, A yielding {x, y} and B yielding {y, z} gives three IDs. Their order
		// is undefined because the returned list is copied from the set.
		Set<DataID> resultSet = new HashSet<DataID>();
		// An empty list returns an empty result. Each entry goes through this class's own
		// single-type overload, so a subclass override of that method applies here too; a repeated
		// entry is queried again but adds nothing new.
		for (DataPersistenceEnum persistence : persistences) {
			try {
				resultSet.addAll(getPersistedDataIds(persistence));
			} catch (DataPersistenceException e) {
				// The first failing type ends the loop, the IDs gathered so far are dropped, and
				// the wrapped exception names that persistence type.
				throw new DataPersistenceException(String.format("Failed to get data IDs for persistent type: %s",
						persistence.toString()), e);
			}
		}
		return new ArrayList<DataID>(resultSet);
	}

	@Override
	public void reencryptData() throws DataPersistenceException {
		// The shorter overloads fill in null for the timestamp and false for skipErrors, so all
		// four end in the two-argument form.
		reencryptData(null, false);
	}

	@Override
	public void reencryptData(boolean skipErrors) throws DataPersistenceException {
		reencryptData(null, skipErrors);
	}

	@Override
	public void reencryptData(Instant timestamp) throws DataPersistenceException {
		reencryptData(timestamp, false);
	}

	@Override
	public void reencryptData(Instant timestamp, boolean skipErrors) throws DataPersistenceException {
		// Both arguments reach the manager unchanged, including a null timestamp.
		dataManager.reencryptData(timestamp, skipErrors);
	}

	@Override
	public void setDataManager(DataManager newDataManager) {
		// A null argument is only logged and ignored, so whatever manager was installed before, or
		// none at all, stays in place.
		if (newDataManager == null) {
			logger.warn("Cannot change default data manager for the service. Given data manager instance was null.");
		} else {
			dataManager = newDataManager;
		}
	}
}
