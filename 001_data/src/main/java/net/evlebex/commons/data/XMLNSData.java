package net.evlebex.commons.data;

/**
 * XML data read back with a namespace-aware parser. It adds no members.
 */
public interface XMLNSData extends XMLData {

}
