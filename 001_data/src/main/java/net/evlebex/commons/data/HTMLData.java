package net.evlebex.commons.data;

/**
 * Marker type for data whose ID has type HTML. It adds no members.
 */
public interface HTMLData extends Data {

}
