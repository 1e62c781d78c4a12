/*
 * Stores an object as JSON text and reads it back. Parsed or written objects are cached in the
 * temporary object slot inherited from ObjectDataImpl. A read parses the stored bytes only while
 * that slot is empty, and a write serializes through the data's output stream and then fills the
 * slot.
 */
package net.evlebex.commons.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.utils.JSONUtil;

import org.apache.commons.io.IOUtils;

/**
 * JSON-typed object data. The object is written as JSON text in the data's charset and parsed back
 * from that text; with no class it comes back as a JsonNode tree.
 */
public class JSONDataImpl extends ObjectDataImpl implements JSONData {

    public JSONDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) {
        super(dataID, dataManager, metaData);
    }

    @Override
    public Object getObject(Class<?> clazz) throws DataPersistenceException {
        // A cached value is returned as it is, so a later call with a different class gets the
        // earlier result rather than a new parse.
        Object object = getTemporaryObject();
        if (object == null) {
            try (InputStream is = getInputStream()) {
                object = JSONUtil.readObject(is, clazz);
            } catch (IOException e) {
                throw new DataPersistenceException(e.getMessage(), e);
            }
            setTemporaryObject(object);
        }
        return object;
    }

    @Override
    public void write(final Object object) throws DataPersistenceException {
        try (OutputStream os = getOutputStream()) {
            // The JSON text is encoded with the charset from this data's metadata.
            IOUtils.write(JSONUtil.convertToJsonString(object), os, getMetaData().getCharset());
        } catch (IOException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
        // This runs only after the stream has closed without error, so a failed write keeps the
        // object that was cached before.
        setTemporaryObject(object);
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.JSON;
    }

}
