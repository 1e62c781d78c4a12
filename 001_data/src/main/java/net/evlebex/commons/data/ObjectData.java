package net.evlebex.commons.data;

import net.evlebex.commons.data.exceptions.DataPersistenceException;

/**
 * Data whose content is one object. The subtypes decide how the object is turned into bytes.
 */
public interface ObjectData extends Data {

    Object getObject() throws DataPersistenceException;

    Object getObject(Class<?> clazz) throws DataPersistenceException;

    void write(Object object) throws DataPersistenceException;

}
