package net.evlebex.commons.data.enums;

/**
 * Storage modes, each a mix of four flags: cached, persisted, compressed and encrypted.
 */
public enum DataPersistenceEnum {

    /** Data is not persisted on any type of storage. */
    CACHED,
    /** Data is persisted but not accessible through cache. */
    PERSISTENT,
    /**
     * Persisted compressed on file system, not cached.
     */
    COMPRESSED,
    /** Data is encrypt persisted on file system. */
    ENCRYPTED,
    /** Data is compressed and encrypted on file system. */
    COMPRESSED_ENCRYPTED,
    /** Data is persisted on cache and file system. */
    CACHED_PERSISTENT,
    /** Data is compress persisted on file system. */
    CACHED_COMPRESSED,
    /** Data is encrypt persisted on file system. */
    CACHED_ENCRYPTED,
    /** Data is compressed and encrypted on file system and in memory. */
    CACHED_COMPRESSED_ENCRYPTED,
    /**
     * Returned when no storage holds the data. It counts as neither cached nor persisted.
     */
    UNKNOWN;

    public boolean isCached() {
        return equals(CACHED) ||
                equals(CACHED_PERSISTENT) ||
                equals(CACHED_COMPRESSED) ||
                equals(CACHED_ENCRYPTED) ||
                equals(CACHED_COMPRESSED_ENCRYPTED);
    }

    /**
     * Every CACHED_ value counts as persisted too. Only plain CACHED and UNKNOWN do not.
     */
    public boolean isPersisted() {
        return !equals(CACHED) && !equals(UNKNOWN);
    }

    public boolean isEncrypted() {
        return equals(ENCRYPTED) ||
                equals(CACHED_ENCRYPTED) ||
                equals(COMPRESSED_ENCRYPTED) ||
                equals(CACHED_COMPRESSED_ENCRYPTED);
    }

    public boolean isCompressed() {
        return equals(COMPRESSED) ||
                equals(CACHED_COMPRESSED) ||
                equals(COMPRESSED_ENCRYPTED) ||
                equals(CACHED_COMPRESSED_ENCRYPTED);
    }

}
