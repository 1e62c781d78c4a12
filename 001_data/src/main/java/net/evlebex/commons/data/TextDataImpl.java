package net.evlebex.commons.data;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.manager.DataManager;

/**
 * Data holding text content as bytes in the data's charset.
 */
public class TextDataImpl extends AbstractData implements TextData {

    public TextDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) {
        super(dataID, dataManager, metaData);
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.TEXT;
    }

}
