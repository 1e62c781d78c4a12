/*
 * Stores a DOM Document as serialized XML bytes and parses it back, using the temporary object
 * slot from ObjectDataImpl as a cache. Whether parsing is namespace-aware is decided by the data
 * type in the ID, not by the Java class, so XMLNSDataImpl needs no override of getObject.
 */
package net.evlebex.commons.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.utils.DataUtil;
import net.evlebex.commons.data.utils.XMLUtil;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML-typed object data. A DOM Document is written as XML in the data's charset and parsed back
 * into a Document, namespace-aware for XMLNS data.
 */
public class XMLDataImpl extends ObjectDataImpl implements XMLData {

    public XMLDataImpl(DataID dataID, DataManager dataManager, MetaData metaData) {
        super(dataID, dataManager, metaData);
    }

    /**
     * The class is not used: the object is always a Document.
     */
    @Override
    public Object getObject(Class<?> clazz) throws DataPersistenceException {
        // A cached Document is returned without touching storage; only an empty slot leads to a
        // parse.
        Object object = getTemporaryObject();
        if (object == null) {
            try (InputStream is = getInputStream()) {
                object = XMLUtil.parseDocument(is, DataUtil.isXMLNSData(getDataID()));
            } catch (IOException | SAXException | ParserConfigurationException e) {
                throw new DataPersistenceException(e.getMessage(), e);
            }
            setTemporaryObject(object);
        }
        return object;
    }

    @Override
    public void write(final Object document) throws DataPersistenceException {
        try (OutputStream os = getOutputStream()) {
            // The argument must be a Document; any other type fails the cast with a
            // ClassCastException, which is not wrapped. The whole document is turned into a byte
            // array first and then written in one call.
            os.write(XMLUtil.documentToByte((Document) document, getMetaData().getCharset()));
        } catch (IOException | TransformerException e) {
            throw new DataPersistenceException(e.getMessage(), e);
        }
        // Reached only when writing and closing both succeed, so the cache never holds a document
        // that failed to store.
        setTemporaryObject(document);
    }

    @Override
    protected DataTypeEnum getControlDataType() {
        return DataTypeEnum.XML;
    }

}
