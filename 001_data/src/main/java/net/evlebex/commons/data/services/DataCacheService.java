package net.evlebex.commons.data.services;

import net.evlebex.commons.data.Data;
import net.evlebex.commons.data.DataID;

/**
 * Data cache service interface
 */
public interface DataCacheService {

	/**
	 * Caches the given content by using the given data ID
	 * 
	 * @param dataID data ID to use
	 * @param content content to cache
	 */
	void putContent(DataID dataID, Object content);

	/**
	 * Caches the given data object
	 *
	 * @param data data object to cache
	 */
	void putData(Data data);

	/**
	 * Get cached content by using the given data ID
	 *
	 * @param dataID data ID
	 * 
	 * @return cached content or {@code null} if content is not found with data ID
	 */
	Object getContent(DataID dataID);

	/**
	 * Get cached data by using the given data ID
	 *
	 * @param dataID data ID
	 * 
	 * @return cached data or {@code null} if data is not found with data ID
	 */
	Data getData(DataID dataID);

	/**
	 * @return current maximum bytes to cache
	 */
	long getMaxBytes();

	/**
	 * @return current maximum number of elements to cache
	 */
	int getMaxElements();

	/**
	 * Remove content value from the cache by using the given data ID
	 *
	 * @param dataID data ID
	 */
	void removeContent(DataID dataID);

	/**
	 * Remove data object from the cache by using the given data ID
	 *
	 * @param dataID data ID
	 */
	void removeData(DataID dataID);

	/**
	 * Check if the cache contains content set for the given data ID
	 * 
	 * @param dataID data ID
	 * 
	 * @return {@code true} if cache contains content data by using the given data
	 *         ID, otherwise {@code false} (default)
	 */
	boolean containsContent(DataID dataID);

	/**
	 * Check if the cache contains data set for the given data ID
	 *
	 * @param dataID data ID
	 * 
	 * @return {@code true} if cache contains data by using the given data ID,
	 *         otherwise {@code false} (default)
	 */
	boolean containsData(DataID dataID);

	/**
	 * Remove all the content data from the cache
	 */
	void clearContentCache();

	/**
	 * Remove all the data objects from the cache
	 */
	void clearDataCache();
}
