/*
 * Factories for hardened DOM and SAX parsers, for schema loading and validation, and for turning a
 * DOM back into text or bytes. Each parser factory built here turns on secure processing, rejects
 * DOCTYPE declarations and disables external general and parameter entities, and every
 * parseDocument overload goes through those factories. Serialisation uses a transformer from
 * XSLTUtil, with the output encoding taken from the given charset or, if none is given, from the
 * document itself.
 */
package net.evlebex.commons.data.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XMLUtil {
  /**
   * With this feature on, any document that contains a DOCTYPE fails to parse.
   */
  protected static final String DISALLOW_DOCTYPE_DECL =
      "http://apache.org/xml/features/disallow-doctype-decl";

  protected static final String EXTERNAL_GENERAL_ENTITIES =
      "http://xml.org/sax/features/external-general-entities";

  protected static final String EXTERNAL_PARAMETER_ENTITIES =
      "http://xml.org/sax/features/external-parameter-entities";

  public static Document createNewDocument() throws ParserConfigurationException {
    // The builder is namespace aware, so elements created with namespace methods keep their
    // namespaces.
    return getDocumentBuilderFactory(true).newDocumentBuilder().newDocument();
  }

  public static byte[] documentToByte(Document document, Charset encoding)
      throws TransformerException, IOException {
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      Transformer transformer = XSLTUtil.getTransformer();
      // A null charset falls back to resolveEncoding, which uses the document's declared encoding
      // or the platform default.
      transformer.setOutputProperty(OutputKeys.ENCODING, encoding != null ? encoding.name() : XMLUtil.resolveEncoding(document));
      
      transformer.transform(new DOMSource(document), new StreamResult(os));
      return os.toByteArray();
    }
  }
  
  public static String documentToString(Document document, Charset encoding)
      throws TransformerException, IOException {
    // A StringWriter receives characters, so here the encoding setting only changes the XML
    // declaration, not the text.
    try (final StringWriter writer = new StringWriter()) {
      Transformer transformer = XSLTUtil.getTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, encoding != null ? encoding.name() : XMLUtil.resolveEncoding(document));
      
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    }
  }

  public static DocumentBuilderFactory getDocumentBuilderFactory(final boolean isNamespaceAware)
      throws ParserConfigurationException {
    return getDocumentBuilderFactory(isNamespaceAware, null);
  }

  public static DocumentBuilderFactory getDocumentBuilderFactory(final boolean isNamespaceAware,
      final Schema schema) throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(isNamespaceAware);
    // A null schema means the builder does not validate while parsing.
    factory.setSchema(schema);
    // The parser implementation must support every one of these features, or setFeature throws
    // ParserConfigurationException.
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature(DISALLOW_DOCTYPE_DECL, true);
    factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
    factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
    
    return factory;
  }

  public static SAXParser getSAXParser() throws ParserConfigurationException, SAXException {
    return getSAXParserFactory().newSAXParser();
  }

  public static SAXParserFactory getSAXParserFactory() throws SAXException, ParserConfigurationException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature(DISALLOW_DOCTYPE_DECL, true);
    factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
    factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
    return factory;
  }

  public static Schema getSchema(InputStream is)
      throws SAXException, IOException, ParserConfigurationException {
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    // Like the validator, the schema factory fetches no external DTD or schema.
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    // The schema text is parsed namespace-aware because XSD depends on namespaces, and it goes
    // through the same hardened builder, so a schema file with a DOCTYPE is rejected.
    return factory.newSchema(new DOMSource(parseDocument(is, true)));
  }

  public static Validator getSchemaValidator(final Schema schema) throws SAXException {
    Validator validator = schema.newValidator();
    // An empty value permits no protocol, so the validator loads no external DTD or schema.
    validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    return validator;
  }

  public static void parseDocument(File file, DefaultHandler dh)
      throws SAXException, ParserConfigurationException, IOException {
    // The SAX overloads return nothing; results reach the caller only through the handler's
    // callbacks.
    getSAXParser().parse(file, dh);
  }

  public static void parseDocument(InputSource is, DefaultHandler dh)
      throws SAXException, ParserConfigurationException, IOException {
    getSAXParser().parse(is, dh);
  }

  public static Document parseDocument(InputStream is)
      throws SAXException, IOException, ParserConfigurationException {
    return parseDocument(is, false);
  }
  
  public static Document parseDocument(InputStream is, boolean isNamespaceAware)
      throws SAXException, IOException, ParserConfigurationException {
    return parseDocument(is, isNamespaceAware, null);
  }

  public static Document parseDocument(InputStream is, boolean isNamespaceAware, Schema schema)
      throws SAXException, IOException, ParserConfigurationException {
    Document document = getDocumentBuilderFactory(isNamespaceAware, schema).newDocumentBuilder().parse(is);
    // When a schema is given, the document is checked twice: once by the builder while parsing and
    // again here, where validate throws SAXException if the finished DOM does not conform.
    if (schema != null) {
      getSchemaValidator(schema).validate(new DOMSource(document));
    }

    return document;
  }

  public static void parseDocument(InputStream is, DefaultHandler dh)
      throws SAXException, ParserConfigurationException, IOException {
    getSAXParser().parse(is, dh);
  }

  public static String resolveEncoding(final Document document) {
    // Without an encoding declaration, the JVM's default charset name is used.
    return document.getXmlEncoding() != null ? document.getXmlEncoding() : Charset.defaultCharset().name(); 
  }

  private XMLUtil() {}
}
