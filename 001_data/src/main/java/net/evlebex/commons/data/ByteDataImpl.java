/*
 * Data object for raw byte content that accepts only IDs of type BYTE. Constructors without an ID
 * create a new BYTE ID from the manager's instance ID. Constructors without metadata pass a
 * default MetaDataImpl, whose content type, if unset, becomes application/octet-stream.
 */
package net.evlebex.commons.data;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.manager.DataManager;

public class ByteDataImpl extends AbstractData implements ByteData {

    public ByteDataImpl(DataManager dataManager) {
        this(DataID.create(dataManager.getInstanceId(), DataTypeEnum.BYTE), dataManager);
    }

    public ByteDataImpl(DataID dataID, DataManager dataManager) {
        this(dataID, dataManager, new MetaDataImpl());
    }

    public ByteDataImpl(DataManager dataManager, MetaData metaData) {
        this(DataID.create(dataManager.getInstanceId(), DataTypeEnum.BYTE), dataManager, metaData);
    }

    public ByteDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) {
        super(dataID, dataManager, metaData);
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.BYTE;
    }

}
