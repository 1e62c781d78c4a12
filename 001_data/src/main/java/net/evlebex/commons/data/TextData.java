package net.evlebex.commons.data;

/**
 * Marker type for data whose ID has type TEXT. It adds no members.
 */
public interface TextData extends Data {

}
