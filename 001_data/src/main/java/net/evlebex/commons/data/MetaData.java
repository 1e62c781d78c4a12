package net.evlebex.commons.data;

import java.nio.charset.Charset;
import java.util.Map;

import net.evlebex.commons.data.enums.DataPersistenceEnum;

/**
 * Immutable description of stored data. A size of -1 means unknown.
 */
public interface MetaData {

    DataPersistenceEnum getPersistence();

    Long getDataSize();

    Charset getCharset();

    String getContentType();

    Map<String, String> getProperties();

}
