/*
 * Marker type for data that holds raw bytes.
 */
package net.evlebex.commons.data;

public interface ByteData extends Data {

}
