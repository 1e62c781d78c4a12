package net.evlebex.commons.data;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.manager.DataManager;

/**
 * Data holding html content as bytes in the data's charset.
 */
public class HTMLDataImpl extends AbstractData implements HTMLData {

    public HTMLDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) {
        super(dataID, dataManager, metaData);
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.HTML;
    }

}
