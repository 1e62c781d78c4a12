/*
 * Data built from an ordered list of other data parts, with methods to add, get, remove or replace
 * a part, each with and without a position index.
 */
package net.evlebex.commons.data;

import net.evlebex.commons.data.exceptions.DataPersistenceException;

public interface CompositeData extends Data {

    void add(Data data) throws DataPersistenceException;

    void add(Data data, int index) throws DataPersistenceException;

    Data get();

    Data get(int index);

    void remove() throws DataPersistenceException;

    void remove(int index) throws DataPersistenceException;

    void replace(Data data) throws DataPersistenceException;

    void replace(Data data, int index) throws DataPersistenceException;

}
