/*
 * Each kind of object data (a JSON bean, a YAML map, XML from text or from a Document,
 * namespace-aware XML and a plain Java list) is created through DefaultDataService on both
 * managers from DataTestSupport. Each one is then released and fetched again by its ID, so the
 * checks run on an object the manager rebuilt from what it stored. The same assertions run once
 * per manager inside one loop.
 */
package net.evlebex.commons.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.services.DataService;
import net.evlebex.commons.data.services.DefaultDataService;
import net.evlebex.commons.data.utils.XMLUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Object data is written in its own text form and read back, also by a new data object for
 * the same ID (so nothing comes from the object the caller wrote).
 */
class ObjectDataTest {

    /**
     * Public fields let the JSON mapper write and bind it without accessors. The expected text
     * shows they are written in declaration order, x before name.
     */
    public static class Point {
        public int x;
        public String name;
    }

    @TempDir
    Path root;

    @Test
    void objectsReadBackInBothManagers() throws Exception {
        // The cast turns the stream's iterator method into an Iterable so for-each can walk the
        // two managers.
        for (DataManager manager : (Iterable<DataManager>) DataTestSupport.managers(root)::iterator) {
            DataService service = new DefaultDataService(manager);
            DataPersistenceEnum p = DataPersistenceEnum.PERSISTENT;

            Point point = new Point();
            point.x = 3;
            point.name = "p";
            JSONData json = service.createJsonData(point, p);
            assertEquals("application/json", json.getContentType());
            assertEquals("{\"x\":3,\"name\":\"p\"}", json.getString());
            // Given a class, getObject binds the stored JSON to it; without one, the next line
            // shows it yields a JsonNode tree.
            Point back = (Point) ((ObjectData) reread(manager, json)).getObject(Point.class);
            assertEquals(3, back.x);
            assertEquals("p", ((JsonNode) ((ObjectData) reread(manager, json)).getObject()).get("name").asText());

            Map<String, Object> map = new LinkedHashMap<>();
            map.put("a", 1);
            map.put("b", Arrays.asList("x", "y"));
            YAMLData yaml = service.createYamlData(map, p);
            assertEquals("text/yaml", yaml.getContentType());
            // The whole map compares equal only if its list value also comes back as an equal
            // list.
            assertEquals(map, ((ObjectData) reread(manager, yaml)).getObject());

            XMLData xml = service.createXMLData("<a><b>1</b></a>", StandardCharsets.UTF_8, p);
            assertEquals("text/xml", xml.getContentType());
            Document document = (Document) ((ObjectData) reread(manager, xml)).getObject();
            assertEquals("1", document.getDocumentElement().getTextContent());
            XMLData fromDocument = service.createXMLData(document, p);
            // Containment is checked rather than equality, so whatever is written around the
            // element does not matter.
            assertTrue(fromDocument.getString().contains("<a><b>1</b></a>"));

            String ns = "<n:a xmlns:n=\"urn:x\"/>";
            // The document is parsed namespace-aware (the true flag), so the prefix n maps to
            // urn:x. The reread below must keep both the namespace URI and the local name a.
            XMLNSData xmlns = service.createXMLNSData(XMLUtil.parseDocument(
                    new java.io.ByteArrayInputStream(ns.getBytes(StandardCharsets.UTF_8)), true), p);
            Document nsDocument = (Document) ((ObjectData) reread(manager, xmlns)).getObject();
            assertEquals("urn:x", nsDocument.getDocumentElement().getNamespaceURI());
            assertEquals("a", nsDocument.getDocumentElement().getLocalName());

            List<String> list = new ArrayList<>(Arrays.asList("one", "two"));
            ObjectData object = service.createObjectData(list, p);
            assertEquals(list, ((ObjectData) reread(manager, object)).getObject());
        }
    }

    /** A new data object for the same ID, built by the manager from what it stored. */
    private static Data reread(DataManager manager, Data data) throws Exception {
        manager.release(data.getDataID());
        return manager.getData(data.getDataID());
    }
}
