/*
 * Holds one fixed set of storage facts for a data item: persistence, byte size, charset, content
 * type and free-form string properties. Every constructor chains down to the five-argument one,
 * which replaces a null persistence or charset with the defaults. As a result, every getter except
 * getContentType returns non-null. Nothing changes after construction, so a different value needs
 * a new instance.
 */
package net.evlebex.commons.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.evlebex.commons.data.enums.DataPersistenceEnum;

/**
 * Immutable metadata. Unset values are UNKNOWN persistence, size -1 (unknown), charset UTF-8, no
 * content type and no properties. Equality and hash cover every field, so AbstractData can tell
 * when its metadata changed.
 */
public class MetaDataImpl implements MetaData {

    private final DataPersistenceEnum persistence;
    /**
     * Kept as a primitive and boxed by getDataSize, so callers never see null, only -1 for an
     * unknown size.
     */
    private final long dataSize;
    private final Charset charset;
    private final String contentType;
    private final Map<String, String> properties;

    public MetaDataImpl() {
        this(DataPersistenceEnum.UNKNOWN, -1);
    }

    public MetaDataImpl(DataPersistenceEnum persistence, long dataSize) {
        this(persistence, dataSize, null, null);
    }

    public MetaDataImpl(DataPersistenceEnum persistence, long dataSize, Charset charset, String contentType) {
        this(persistence, dataSize, charset, contentType, null);
    }

    public MetaDataImpl(DataPersistenceEnum persistence, long dataSize, Charset charset, String contentType,
            Map<String, String> properties) {
        this.persistence = persistence != null ? persistence : DataPersistenceEnum.UNKNOWN;
        this.dataSize = dataSize;
        this.charset = charset != null ? charset : StandardCharsets.UTF_8;
        this.contentType = contentType;
        // The map is copied before it is wrapped, so later changes to the caller's map do not
        // reach this object, and the returned view rejects writes.
        this.properties = properties != null ? Collections.unmodifiableMap(new HashMap<>(properties))
                : Collections.emptyMap();
    }

    @Override
    public DataPersistenceEnum getPersistence() {
        return persistence;
    }

    @Override
    public Long getDataSize() {
        return dataSize;
    }

    @Override
    public Charset getCharset() {
        return charset;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Only another MetaDataImpl can be equal; a different MetaData implementation with the
        // same values compares unequal.
        if (!(obj instanceof MetaDataImpl)) {
            return false;
        }
        MetaDataImpl castObj = (MetaDataImpl) obj;
        // charset needs no null check because the constructor never leaves it null; contentType
        // can be null, hence Objects.equals.
        return persistence == castObj.persistence && dataSize == castObj.dataSize && charset.equals(castObj.charset)
                && Objects.equals(contentType, castObj.contentType) && properties.equals(castObj.properties);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal instances get the same hash.
        return Objects.hash(persistence, dataSize, charset, contentType, properties);
    }

}
