package net.evlebex.commons.data;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.utils.AbstractID;
import net.evlebex.commons.data.utils.DataUtil;

/**
 * ID of a data object. The type code is always 'D' and the sub type code is the data type code
 * (48 to 56, the chars '0' to '8'), so the text form carries the data type.
 */
public class DataID extends AbstractID {

    private static final int DATA_TYPE_CODE = 'D';

    private DataID(String encodedString) {
        super(encodedString);
    }

    private DataID(long instanceId, DataTypeEnum type) {
        super(DATA_TYPE_CODE, type.getValue(), instanceId);
    }

    /**
     * A new ID with the current time and the next serial number.
     */
    public static DataID create(int instanceId, DataTypeEnum type) {
        return new DataID(instanceId, type);
    }

    /**
     * Parses the text form given by toString().
     */
    public static DataID create(String encodedString) {
        return new DataID(encodedString);
    }

    public DataTypeEnum getDataType() {
        return DataTypeEnum.valueOf(getSubTypeCode());
    }

    public boolean isByteData() {
        return DataUtil.isByteData(this);
    }

    public boolean isCompositeData() {
        return DataUtil.isCompositeData(this);
    }

    public boolean isHtmlData() {
        return DataUtil.isHTMLData(this);
    }

    public boolean isJsonData() {
        return DataUtil.isJSONData(this);
    }

    public boolean isTextData() {
        return DataUtil.isTextData(this);
    }

    public boolean isXMLData() {
        return DataUtil.isXMLData(this);
    }

    public boolean isYamlData() {
        return DataUtil.isYamlData(this);
    }

}
