/*
 * Names the two encryption strategies, each with a lowercase string value that get(String) maps
 * back to its constant.
 */
package net.evlebex.commons.data.enums;

public enum EncryptionStrategyEnum {

    SHARED("shared"),
    UNIQUE("unique");

    private String value;

    private EncryptionStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static EncryptionStrategyEnum get(String value) {
        for (EncryptionStrategyEnum type : values()) {
            // The match is exact and case-sensitive, so "Shared" or null throws
            // IllegalArgumentException.
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Illegal encryption strategy value " + value + " was provided.");
    }

}
