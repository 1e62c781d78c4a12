package net.evlebex.commons.data;

/**
 * Object data whose content is YAML text. It adds no members.
 */
public interface YAMLData extends ObjectData {

}
