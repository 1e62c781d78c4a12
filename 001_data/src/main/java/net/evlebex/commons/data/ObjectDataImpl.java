package net.evlebex.commons.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;

/**
 * Object data whose content is the Java-serialized object. The last object written or read is
 * kept as the temporary object, so repeated reads skip deserialization. Subclasses store other
 * text forms through the same temporary object.
 */
public class ObjectDataImpl extends AbstractData implements ObjectData {

    private Object temporaryObject;

    public ObjectDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) {
        super(dataID, dataManager, metaData);
    }

    @Override
    public Object getObject() throws DataPersistenceException {
        return getObject(null);
    }

    /**
     * The class is not used: the serialized form names its own class.
     */
    @Override
    public Object getObject(Class<?> clazz) throws DataPersistenceException {
        Object object = getTemporaryObject();
        if (object == null) {
            try (InputStream is = getInputStream(); ObjectInputStream ois = new ObjectInputStream(is)) {
                object = ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new DataPersistenceException(e.getMessage(), e);
            }
            setTemporaryObject(object);
        }
        return object;
    }

    @Override
    public void write(final Object object) throws DataPersistenceException {
        try (OutputStream os = getOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(object);
        } catch (IOException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
        setTemporaryObject(object);
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.OBJECT;
    }

    protected Object getTemporaryObject() {
        return temporaryObject;
    }

    protected void setTemporaryObject(Object temporaryObject) {
        this.temporaryObject = temporaryObject;
    }

}
