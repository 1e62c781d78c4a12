/*
 * Data whose own stored content is the comma-separated list of its part IDs, written as UTF-8,
 * while the bytes it serves are the parts' contents read in order. Every change to the part list
 * rewrites that ID list through the manager and undoes the list change if the write fails. On
 * construction, the list is rebuilt from the stored IDs. Persistence changes, re-encryption,
 * associations and release are passed on to each part, and added parts take the composite's
 * persistence and association IDs. Only BYTE and TEXT parts are accepted, and every write creates
 * a new BYTE part and appends it.
 */
package net.evlebex.commons.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.exceptions.DataAlreadyExistsException;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.utils.AbstractID;

import org.apache.commons.io.IOUtils;

public class CompositeDataImpl extends AbstractData implements CompositeData {

    /**
     * Synchronized list whose order is the content order; compound steps also lock on it.
     */
    protected List<Data> compositePartList;

    public CompositeDataImpl(DataID dataID, DataManager dataManager) throws DataPersistenceException {
        this(dataID, dataManager, new MetaDataImpl());
    }

    public CompositeDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) throws DataPersistenceException {
        super(dataID, dataManager, metaData);
        // Must run after super, since it reads the stored ID list using dataID and the metadata.
        initCompositePartList();
    }

    public CompositeDataImpl(DataManager dataManager) throws DataPersistenceException {
        this(DataID.create(dataManager.getInstanceId(), DataTypeEnum.COMPOSITE), dataManager, new MetaDataImpl());
    }

    public CompositeDataImpl(DataManager dataManager, MetaData metaData) throws DataPersistenceException {
        this(DataID.create(dataManager.getInstanceId(), DataTypeEnum.COMPOSITE), dataManager, metaData);
    }

    @Override
    public void add(Data data) throws DataPersistenceException {
        // Appends, since an index equal to the size falls through to the last branch below.
        add(data, compositePartList.size());
    }

    @Override
    public void add(Data data, int index) throws DataPersistenceException {
        if (!isSupportedDataType(data.getDataType())) {
            throw new IllegalArgumentException(
                    "Data type " + data.getDataType() + " is not supported as composite data part.");
        }
        synchronized (compositePartList) {
            // Example with 3 parts: index 1 inserts before the second part, index -2 goes to the
            // front, and index 5 is appended.
            if (compositePartList.isEmpty()) {
                compositePartList.add(data);
            } else if (index >= 0 && index < compositePartList.size()) {
                compositePartList.add(index, data);
            } else if (index < 0) {
                compositePartList.add(0, data);
            } else {
                compositePartList.add(data);
            }
            // If the ID list cannot be stored, the part is taken out again and the error rethrown,
            // so the list matches what is stored.
            try {
                updateCompositePartList();
            } catch (DataPersistenceException e) {
                compositePartList.remove(data);
                throw e;
            }
        }
        // Done outside the lock: the part is moved to this composite's persistence and gets its
        // association IDs, so it is not released while the composite is held.
        updateDataPartPersistence(data);
        updateDataPartAssociations(data);
    }

    @Override
    public void associate(Object id) {
        // Holding the list lock keeps parts from being added or removed while the ID is spread to
        // them.
        synchronized (compositePartList) {
            super.associate(id);
            for (Data data : compositePartList) {
                data.associate(id);
            }
        }
    }

    @Override
    public void changeDataManager(DataManager newDataManager, boolean deleteFromCurrent)
            throws DataPersistenceException, DataAlreadyExistsException {
        if (newDataManager != null && !dataManager.equals(newDataManager)) {
            // Each part moves its own content first. The composite is then created in the new
            // manager under the same ID, and its parts are added there, which stores the part ID
            // list.
            for (Data part : compositePartList) {
                part.changeDataManager(newDataManager, deleteFromCurrent);
            }
            // Parts are looked up in the new manager by ID, so the moved composite refers to the
            // moved copies.
            CompositeData moved = (CompositeData) newDataManager.create(getDataID(), getPersistence());
            for (Data part : compositePartList) {
                moved.add(newDataManager.getData(part.getDataID()));
            }
            if (deleteFromCurrent) {
                // Removes only the composite's own ID list; each part already handled deletion in
                // its own changeDataManager call.
                dataManager.delete(getDataID());
            }
            dataManager = newDataManager;
        }
    }

    @Override
    public void changePersistence(DataPersistenceEnum persistence) throws DataPersistenceException {
        // The composite's ID list moves first; each part then applies the same rules for refusing
        // a change on its own.
        super.changePersistence(persistence);
        for (Data data : compositePartList) {
            data.changePersistence(persistence);
        }
    }

    @Override
    public void disassociate(Object id) {
        synchronized (compositePartList) {
            super.disassociate(id);
            for (Data data : compositePartList) {
                data.disassociate(id);
            }
        }
    }

    @Override
    public void reencrypt() throws DataPersistenceException {
        super.reencrypt();
        for (Data data : compositePartList) {
            data.reencrypt();
        }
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
    public Data get() {
        // An empty list gives index -1, so get returns null.
        return get(compositePartList.size() - 1);
    }

    @Override
    public Data get(int index) {
        synchronized (compositePartList) {
            // Example: with 3 parts, get(7) returns the third part and get(-1) returns null.
            if (index >= 0 && !compositePartList.isEmpty()) {
                return compositePartList.get(index < compositePartList.size() ? index : compositePartList.size() - 1);
            }
            return null;
        }
    }

    @Override
    public byte[] getByteArray() throws DataPersistenceException {
        // Reads the joined stream of all parts into one array, not the stored ID list.
        try (InputStream is = getInputStream()) {
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
    }

    @Override
    public InputStream getInputStream() throws DataPersistenceException {
        // Streams for all parts are opened up front. SequenceInputStream reads them in order and
        // closes each when exhausted. An empty list gives an empty stream. If a part fails to
        // open, the streams already opened are closed again.
        List<InputStream> isList = new ArrayList<>();
        synchronized (compositePartList) {
            try {
                for (Data data : compositePartList) {
                    isList.add(data.getInputStream());
                }
            } catch (DataPersistenceException e) {
                isList.forEach(IOUtils::closeQuietly);
                throw e;
            }
        }
        return new SequenceInputStream(Collections.enumeration(isList));
    }

    @Override
    public long getSize() {
        // Sums the part sizes rather than the size of the stored ID list; any part with a negative
        // size makes the total -1, and an empty composite has size 0.
        long size = 0;
        synchronized (compositePartList) {
            for (Data data : compositePartList) {
                long partSize = data.getSize();
                if (partSize >= 0) {
                    size += partSize;
                } else {
                    return -1;
                }
            }
        }
        return size;
    }

    @Override
    public String getString() throws DataPersistenceException {
        try (InputStream is = getInputStream()) {
            // Decodes the joined part bytes with the composite's own charset, whatever the parts'
            // charsets are.
            return IOUtils.toString(is, getMetaData().getCharset());
        } catch (IOException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
    }

    @Override
    public void release() {
        // The composite's own ID list is released only without associations; each part then checks
        // its own associations.
        super.release();
        synchronized (compositePartList) {
            for (Data data : compositePartList) {
                data.release();
            }
        }
    }

    @Override
    public void remove() throws DataPersistenceException {
        // Removes the last part; with no parts, nothing happens.
        remove(compositePartList.size() - 1);
    }

    @Override
    public void remove(int index) throws DataPersistenceException {
        synchronized (compositePartList) {
            if (index >= 0 && !compositePartList.isEmpty()) {
                // Indices past the end clamp to the last part, as in get; a negative index removes
                // nothing.
                int realIndex = index < compositePartList.size() ? index : compositePartList.size() - 1;
                Data removedData = compositePartList.remove(realIndex);
                try {
                    updateCompositePartList();
                    // Runs only after the ID list is stored: the part loses the composite's
                    // association IDs and is released when no other holder remains.
                    disassociateDataPart(removedData);
                    if (!removedData.isAssociated()) {
                        removedData.release();
                    }
                } catch (DataPersistenceException e) {
                    // Puts the part back at its old position before rethrowing.
                    compositePartList.add(realIndex, removedData);
                    throw e;
                }
            }
        }
    }

    @Override
    public void replace(Data data) throws DataPersistenceException {
        replace(data, compositePartList.size() - 1);
    }

    @Override
    public void replace(Data data, int index) throws DataPersistenceException {
        if (!isSupportedDataType(data.getDataType())) {
            throw new IllegalArgumentException(
                    "Data type " + data.getDataType() + " is not supported as composite data part.");
        }
        synchronized (compositePartList) {
            if (index >= 0 && !compositePartList.isEmpty()) {
                // Uses the same clamping as remove. The new part takes the composite's persistence
                // and associations, and the old part gives up the associations and is released if
                // nobody else holds it.
                int realIndex = index < compositePartList.size() ? index : compositePartList.size() - 1;
                Data oldData = compositePartList.set(realIndex, data);
                try {
                    updateCompositePartList();
                    updateDataPartPersistence(data);
                    updateDataPartAssociations(data);
                    disassociateDataPart(oldData);
                    if (!oldData.isAssociated()) {
                        oldData.release();
                    }
                } catch (DataPersistenceException e) {
                    // Restores the old part if storing the list or moving the new part's
                    // persistence fails.
                    compositePartList.set(realIndex, oldData);
                    throw e;
                }
            }
        }
    }

    @Override
    public void write(byte[] byteArray) throws DataPersistenceException {
        // Each write adds a new BYTE part at the end instead of overwriting; for example, writing
        // "a" then "b" gives two parts read back as "ab".
        add(dataManager.create(DataTypeEnum.BYTE, byteArray, getPersistence()));
    }

    @Override
    public void write(File file) throws DataPersistenceException {
        add(dataManager.create(DataTypeEnum.BYTE, file, getPersistence()));
    }

    @Override
    public void write(InputStream is) throws DataPersistenceException {
        add(dataManager.create(DataTypeEnum.BYTE, is, getPersistence()));
    }

    @Override
    public void write(String string, Charset charset) throws DataPersistenceException {
        add(dataManager.create(DataTypeEnum.BYTE, string, charset, getPersistence()));
    }

    @Override
    public void write(Throwable throwable) throws DataPersistenceException {
        add(dataManager.create(DataTypeEnum.BYTE, throwable, getPersistence()));
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.COMPOSITE;
    }

    private String getCompositeDataPartIdsAsCommaSeparatedString() {
        // Example: parts whose IDs print as A and B give "A,B"; an empty list gives an empty
        // string.
        return compositePartList.stream().map(Data::getDataID).map(AbstractID::toString)
                .collect(Collectors.joining(","));
    }

    private void initCompositePartList() throws DataPersistenceException {
        this.compositePartList = Collections.synchronizedList(new ArrayList<>());
        // super.getSize is the size of the stored ID list, not the parts' total; zero means a new
        // composite with no parts yet.
        if (super.getSize() > 0) {
            logger.trace("data ID={}, message=Initialising composite data object from existing data parts.", dataID);
            List<String> encodedDataIDs = Arrays
                    .asList(dataManager.getString(dataID, getPersistence(), StandardCharsets.UTF_8).split(","));
            if (encodedDataIDs != null && !encodedDataIDs.isEmpty()) {
                for (String encodedDataID : encodedDataIDs) {
                    // Each part is loaded with the composite's persistence, in the stored order.
                    Data dataPart = dataManager.getData(DataID.create(encodedDataID), getPersistence());
                    logger.trace("data ID={}, message=Adding data part with with id: {}", getDataID(),
                            dataPart.getDataID());
                    compositePartList.add(dataPart);
                }
            }
        }
    }

    private void disassociateDataPart(Data data) {
        if (isAssociated()) {
            // Takes each of the composite's association IDs off the part.
            for (Object id : associations) {
                data.disassociate(id);
            }
        }
    }

    private void updateCompositePartList() throws DataPersistenceException {
        dataManager.write(getDataID(), getCompositeDataPartIdsAsCommaSeparatedString(), StandardCharsets.UTF_8,
                getPersistence());
    }

    private void updateDataPartAssociations(Data data) {
        if (isAssociated()) {
            for (Object id : associations) {
                data.associate(id);
            }
        }
    }

    private void updateDataPartPersistence(Data data) throws DataPersistenceException {
        // Moves the part only when its persistence differs; the part's changePersistence may still
        // leave it unchanged.
        if (!data.getMetaData().getPersistence().equals(getPersistence())) {
            data.changePersistence(getPersistence());
        }
    }

    private boolean isSupportedDataType(DataTypeEnum type) {
        // Any other type, including another composite, makes add and replace throw
        // IllegalArgumentException.
        return DataTypeEnum.BYTE.equals(type) || DataTypeEnum.TEXT.equals(type);
    }

}
