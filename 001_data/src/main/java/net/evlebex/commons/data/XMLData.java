package net.evlebex.commons.data;

/**
 * Object data whose content is XML text, read back as a DOM Document. It adds no members.
 */
public interface XMLData extends ObjectData {

}
