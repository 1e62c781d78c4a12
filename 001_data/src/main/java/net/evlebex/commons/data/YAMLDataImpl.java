/*
 * Wraps a data entry holding YAML text, parsing it into a Java object on read and writing an
 * object back as YAML through the inherited data streams. Reads and writes share the superclass's
 * temporary object. getObject parses the stream only when no object is held, then keeps the
 * result. write stores its argument there once the YAML text is written, so later reads return
 * that object without parsing.
 */
package net.evlebex.commons.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.utils.YAMLUtil;

import org.apache.commons.io.IOUtils;

public class YAMLDataImpl extends ObjectDataImpl implements YAMLData {

    /**
     * Creates a new DataID of type YAML from the manager's instance id, and uses a new
     * MetaDataImpl.
     */
    public YAMLDataImpl(DataManager dataManager) {
        this(DataID.create(dataManager.getInstanceId(), DataTypeEnum.YAML), dataManager, new MetaDataImpl());
    }

    public YAMLDataImpl(DataID dataID, DataManager dataManager) {
        this(dataID, dataManager, new MetaDataImpl());
    }

    public YAMLDataImpl(DataManager dataManager, MetaData metaData) {
        this(DataID.create(dataManager.getInstanceId(), DataTypeEnum.YAML), dataManager, metaData);
    }

    public YAMLDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) {
        super(dataID, dataManager, metaData);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public Object getObject() throws DataPersistenceException {
        return getObject(null);
    }

    @Override
    public Object getObject(Class<?> clazz) throws DataPersistenceException {
        // A held object is returned as it is, so clazz only affects the first parse; a later call
        // that asks for another class gets the same object.
        Object object = getTemporaryObject();
        if (object == null) {
            try (InputStream is = getInputStream()) {
                object = YAMLUtil.readObject(is, clazz);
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
            IOUtils.write(YAMLUtil.convertToYamlString(object), os, getMetaData().getCharset());
        } catch (IOException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
        // Runs only after the stream has been written and closed without error, so a failed write
        // leaves the previously held object in place.
        setTemporaryObject(object);
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.YAML;
    }

}
