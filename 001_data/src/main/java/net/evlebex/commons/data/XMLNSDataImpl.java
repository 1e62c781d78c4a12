/*
 * An XML data kind that differs from XMLDataImpl only in the XMLNS control type it reports;
 * reading, writing and caching are inherited unchanged.
 */
package net.evlebex.commons.data;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.manager.DataManager;

/**
 * XML data that keeps namespaces: XMLDataImpl parses it namespace-aware.
 */
public class XMLNSDataImpl extends XMLDataImpl implements XMLNSData {

    public XMLNSDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) {
        super(dataID, dataManager, metaData);
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.XMLNS;
    }

}
