/*
 * Creates data from each kind of source the service accepts and checks that bytes, size, text and
 * default content type come back as stored. The loop repeats every check for each manager from
 * DataTestSupport, so in-memory and file storage must behave alike.
 */
package net.evlebex.commons.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.services.DataService;
import net.evlebex.commons.data.services.DefaultDataService;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Content stored through the data service comes back unchanged, in both managers.
 */
class DataContentTest {

    @TempDir
    Path root;

    @Test
    void defaultServiceKeepsContentInMemory() throws Exception {
        // The service built with no manager argument still finds data it created, through its own
        // getData.
        DataService service = new DefaultDataService();
        Data data = service.createByteData("hello".getBytes(StandardCharsets.UTF_8), DataPersistenceEnum.PERSISTENT);
        assertEquals("hello", data.getString());
        assertEquals("hello", service.getData(data.getDataID()).getString());
    }

    @Test
    void everyContentSourceReadsBackInBothManagers() throws Exception {
        // Written once before the loop; each manager reads the same three bytes from this file.
        File file = root.resolve("in.bin").toFile();
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        List<DataManager> managers = DataTestSupport.managers(root).collect(Collectors.toList());
        for (DataManager manager : managers) {
            DataService service = new DefaultDataService(manager);
            DataPersistenceEnum p = DataPersistenceEnum.PERSISTENT;

            Data bytes = service.createByteData(new byte[] { 9, 8 }, p);
            assertArrayEquals(new byte[] { 9, 8 }, bytes.getByteArray());
            assertEquals(2, bytes.getSize());
            // No content type was given, so this is the default reported for byte data.
            assertEquals("application/octet-stream", bytes.getContentType());

            // Two characters in ISO-8859-1 take two bytes, where UTF-8 would take four. getString
            // turns them back into the same characters, which shows the given charset is kept with
            // the data.
            Data latin = service.createByteData("\u00e4\u00f6", StandardCharsets.ISO_8859_1, p);
            assertEquals(2, latin.getSize());
            assertArrayEquals("\u00e4\u00f6".getBytes(StandardCharsets.ISO_8859_1), latin.getByteArray());
            assertEquals("\u00e4\u00f6", latin.getString());

            assertArrayEquals(new byte[] { 1, 2, 3 }, service.createByteData(file, p).getByteArray());
            Data stream = service.createByteData(new ByteArrayInputStream(new byte[] { 7 }), p);
            // Read through a stream closed by try-with-resources rather than through getByteArray,
            // to cover the streaming path.
            try (InputStream is = stream.getInputStream()) {
                assertArrayEquals(new byte[] { 7 }, IOUtils.toByteArray(is));
            }
            Data error = service.createByteData(new IllegalStateException("boom"), p);
            // Only the start is checked: the text begins with the exception's class name and
            // message, in the form Throwable.toString gives.
            assertTrue(error.getString().startsWith("java.lang.IllegalStateException: boom"));

            Data text = service.createTextData("plain", StandardCharsets.UTF_8, p);
            assertEquals("plain", text.getString());
            assertEquals("text/plain", text.getContentType());
            Data html = service.createHtmlData("<p>x</p>", StandardCharsets.UTF_8, p);
            assertEquals("<p>x</p>", html.getString());
            // Eight plain ASCII characters are eight bytes in UTF-8.
            assertEquals(8, html.getSize());
            assertEquals("text/html", html.getContentType());
        }
    }
}
