package net.evlebex.commons.data;

/**
 * Object data whose content is JSON text. It adds no members.
 */
public interface JSONData extends ObjectData {

}
