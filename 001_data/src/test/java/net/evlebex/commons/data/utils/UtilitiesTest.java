/*
 * XMLUtil, JSONUtil, YAMLUtil, DataID, DocumentObjectModificationListener and two enum look-ups
 * are each checked directly. The XML test covers namespace awareness, output that declares its
 * charset, refusal of inline entity declarations and of included schemas, and schema validation.
 * The JSON and YAML test covers binding, tree reading, unknown fields, exact YAML layout and
 * refusal of a Java type tag.
 */
package net.evlebex.commons.data.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import javax.xml.validation.Schema;

import net.evlebex.commons.data.DataID;
import net.evlebex.commons.data.enums.DataTypeEnum;
import net.evlebex.commons.data.enums.EncryptionStrategyEnum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.events.EventTarget;
import org.xml.sax.SAXException;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * XML, JSON and YAML helpers, the ID text form, the DOM listener and the enum look-ups.
 */
class UtilitiesTest {

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    public static class Item {
        public String name;
        public int count;
    }

    @Test
    void xmlParsesValidatesAndWrites(@TempDir Path folder) throws Exception {
        String xml = "<n:root xmlns:n=\"urn:t\"><n:item>\u00e4</n:item></n:root>";
        // The one-argument parse is not namespace-aware, so the prefixed root has no namespace
        // URI; the true flag below turns awareness on.
        assertNull(XMLUtil.parseDocument(stream(xml)).getDocumentElement().getNamespaceURI());
        Document document = XMLUtil.parseDocument(stream(xml), true);
        assertEquals("urn:t", document.getDocumentElement().getNamespaceURI());
        assertTrue(XMLUtil.documentToString(document, StandardCharsets.UTF_8).contains("<n:item>\u00e4</n:item>"));
        byte[] latin = XMLUtil.documentToByte(document, StandardCharsets.ISO_8859_1);
        // Writing in ISO-8859-1 declares that encoding in the prolog, which lets the byte parse
        // below decode the umlaut without being given a charset.
        assertTrue(new String(latin, StandardCharsets.ISO_8859_1).contains("encoding=\"ISO-8859-1\""));
        assertEquals("\u00e4", XMLUtil.parseDocument(new ByteArrayInputStream(latin)).getDocumentElement().getTextContent());

        // A document that declares its own entity must be refused with SAXException instead of
        // being expanded.
        assertThrows(SAXException.class, () -> XMLUtil.parseDocument(stream("<!DOCTYPE r [<!ENTITY e \"x\">]><r>&e;</r>")));

        Schema schema = XMLUtil.getSchema(stream("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"count\" type=\"xs:int\"/></xs:schema>"));
        // Parsing with a schema validates, so the int element accepts 3 and rejects three.
        assertEquals("3", XMLUtil.parseDocument(stream("<count>3</count>"), true, schema).getDocumentElement().getTextContent());
        assertThrows(SAXException.class, () -> XMLUtil.parseDocument(stream("<count>three</count>"), true, schema));

        Path part = Files.write(folder.resolve("part.xsd"), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"part\" type=\"xs:string\"/></xs:schema>").getBytes(StandardCharsets.UTF_8));
        // A schema that includes another file by URI must fail to load, even though that file
        // exists and is a valid schema.
        assertThrows(SAXException.class, () -> XMLUtil.getSchema(stream("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:include schemaLocation=\"" + part.toUri() + "\"/></xs:schema>")));
    }

    @Test
    void domChangeIsNoted() throws Exception {
        Document document = XMLUtil.parseDocument(stream("<root/>"));
        DocumentObjectModificationListener listener = new DocumentObjectModificationListener();
        ((EventTarget) document).addEventListener("DOMSubtreeModified", listener, false);
        assertFalse(listener.isMutated());
        document.getDocumentElement().appendChild(document.createElement("child"));
        // Appending a child fires DOMSubtreeModified on the registered listener, which turns
        // isMutated from false to true.
        assertTrue(listener.isMutated());
    }

    @Test
    void jsonAndYamlWriteAndRead() throws Exception {
        Item item = new Item();
        item.name = "n";
        item.count = 2;
        String json = JSONUtil.convertToJsonString(item);
        assertEquals(2, ((Item) JSONUtil.readObject(stream(json), Item.class)).count);
        // With a null target class, readObject returns a JsonNode tree instead of a bound object.
        assertEquals("n", ((JsonNode) JSONUtil.readObject(stream(json), null)).get("name").asText());
        // The unknown field other is ignored, and count still binds.
        assertEquals(2, ((Item) JSONUtil.readObject(stream("{\"count\":2,\"other\":1}"), Item.class)).count);

        String yaml = YAMLUtil.convertToYamlString(item);
        assertEquals("n", ((Item) YAMLUtil.readObject(stream(yaml), Item.class)).name);
        Map<String, Object> map = Collections.singletonMap("list", java.util.Arrays.asList(1, 2));
        // The expected text fixes the YAML layout: no leading document marker, and list items not
        // indented under their key.
        assertEquals("list:\n- 1\n- 2\n", YAMLUtil.convertToYamlString(map));
        assertEquals(map, YAMLUtil.readObject(stream(YAMLUtil.convertToYamlString(map)), Map.class));
        // A YAML tag naming a Java class must make readObject fail instead of creating that type.
        assertThrows(Exception.class, () -> YAMLUtil.readObject(stream("!!java.io.File [x]"), null));
    }

    @Test
    void idTextFormRoundTrips() {
        DataID id = DataID.create(123456, DataTypeEnum.XMLNS);
        // Parsing toString must give back an equal ID with the same type, instance ID and epoch.
        DataID parsed = DataID.create(id.toString());
        assertEquals(id, parsed);
        assertEquals(DataTypeEnum.XMLNS, parsed.getDataType());
        assertEquals(123456, parsed.getInstanceId());
        assertEquals(id.getEpoch(), parsed.getEpoch());
        assertTrue(id.toString().startsWith("D5-2N9C-"));
        // An ID with another instance ID must not be equal.
        assertFalse(DataID.create(1, DataTypeEnum.XMLNS).equals(id));
    }

    @Test
    void enumLookUpsRefuseUnknownValues() {
        // valueOf(int) maps codes to constants, and a code with no constant, here 57, throws
        // IllegalArgumentException.
        assertEquals(DataTypeEnum.COMPOSITE, DataTypeEnum.valueOf(48));
        assertEquals(DataTypeEnum.YAML, DataTypeEnum.valueOf(56));
        assertThrows(IllegalArgumentException.class, () -> DataTypeEnum.valueOf(57));
        // get matches names ignoring case, and a name with no constant is refused.
        assertEquals(EncryptionStrategyEnum.UNIQUE, EncryptionStrategyEnum.get("unique"));
        assertThrows(IllegalArgumentException.class, () -> EncryptionStrategyEnum.get("SHARED"));
    }
}
