/*
 * Static predicates that classify a DataID by its data type. Each one reads getDataType and either
 * compares it with a single DataTypeEnum constant or checks it against a fixed list, so the
 * answers can overlap.
 */
package net.evlebex.commons.data.utils;

import java.util.Arrays;
import java.util.List;

import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.enums.DataTypeEnum;

public final class DataUtil {

  /**
   * Object data covers the structured formats too, so isObjectData is true for XML, XMLNS, JSON
   * and YAML as well as OBJECT.
   */
  private static final List<DataTypeEnum> OBJECT_DATA_TYPES =
      Arrays.asList(DataTypeEnum.OBJECT, DataTypeEnum.XML, DataTypeEnum.XMLNS, DataTypeEnum.JSON, DataTypeEnum.YAML);
  
  /**
   * isXMLData accepts both plain and namespaced XML, while isXMLNSData accepts only the namespaced
   * kind.
   */
  private static final List<DataTypeEnum> XML_DATA_TYPES =
      Arrays.asList(DataTypeEnum.XML, DataTypeEnum.XMLNS);

  public static boolean isByteData(DataID dataID) {
    // The constant is the receiver of equals, so a null data type gives false; a null dataID
    // throws.
    return DataTypeEnum.BYTE.equals(dataID.getDataType());
  }

  public static boolean isCompositeData(DataID dataID) {
    return DataTypeEnum.COMPOSITE.equals(dataID.getDataType());
  }

  public static boolean isHTMLData(DataID dataID) {
    return DataTypeEnum.HTML.equals(dataID.getDataType());
  }

  public static boolean isJSONData(DataID dataID) {
    return DataTypeEnum.JSON.equals(dataID.getDataType());
  }

  public static boolean isObjectData(DataID dataID) {
    return OBJECT_DATA_TYPES.contains(dataID.getDataType());
  }

  public static boolean isTextData(DataID dataID) {
    return DataTypeEnum.TEXT.equals(dataID.getDataType());
  }

  public static boolean isYamlData(DataID dataID) {
    return DataTypeEnum.YAML.equals(dataID.getDataType());
  }

  public static boolean isXMLData(DataID dataID) {
    return XML_DATA_TYPES.contains(dataID.getDataType());
  }

  public static boolean isXMLNSData(DataID dataID) {
    return DataTypeEnum.XMLNS.equals(dataID.getDataType());
  }

  private DataUtil() {}
}
