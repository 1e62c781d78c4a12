/*
 * Lists the kinds of data content, each with a fixed integer code that valueOf(int) maps back to
 * its constant.
 */
package net.evlebex.commons.data.enums;

public enum DataTypeEnum {

    COMPOSITE(48),
    BYTE(49),
    TEXT(50),
    OBJECT(51),
    XML(52),
    XMLNS(53),
    JSON(54),
    HTML(55),
    YAML(56);

    private final int value;

    private DataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order; a code with no match, such as 47, throws
     * IllegalArgumentException instead of returning null.
     */
    public static DataTypeEnum valueOf(int value) {
        for (DataTypeEnum type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Illegal data type code value " + value + " was provided.");
    }

}
