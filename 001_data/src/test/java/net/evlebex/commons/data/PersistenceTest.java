/*
 * Text data is created in every persistence mode except UNKNOWN and read back, first through an
 * InMemoryDataManager, then through FileDataManager on a temporary root. On disk, each mode's file
 * must sit under data/<yyyyMMdd>/<HH> of the ID's UTC epoch, next to a .meta file, with an
 * extension that names compression and encryption. A second manager built on the same folders must
 * list and read these files. The last test writes after creation and checks that a fresh manager
 * sees the final content, size and custom property.
 */
package net.evlebex.commons.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.manager.FileDataManager;
import net.evlebex.commons.data.manager.InMemoryDataManager;
import net.evlebex.commons.data.services.DefaultDataService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every persistence mode stores and reads back in both managers; FileDataManager's files are
 * named by mode, encrypted ones hide the text, and a second manager on the folder finds the data,
 * also data written after it was created empty.
 */
class PersistenceTest {

    private static final String TEXT = "persisted text, persisted text, persisted text";

    @TempDir
    Path root;

    @Test
    void everyModeReadsBackInMemory() throws Exception {
        DataManager manager = new InMemoryDataManager();
        for (DataPersistenceEnum p : DataPersistenceEnum.values()) {
            // UNKNOWN is skipped in every loop of this class, so no data is created with it.
            if (p == DataPersistenceEnum.UNKNOWN) {
                continue;
            }
            Data data = new DefaultDataService(manager).createTextData(TEXT, StandardCharsets.UTF_8, p);
            assertEquals(TEXT, data.getString(), p.name());
            // Only modes that report isPersisted are released and fetched again; the others are
            // checked only while they are live.
            if (p.isPersisted()) {
                manager.release(data.getDataID());
                assertEquals(TEXT, manager.getData(data.getDataID()).getString(), p.name());
            }
        }
    }

    @Test
    void everyModeHasItsFileAndASecondManagerReadsIt() throws Exception {
        FileDataManager manager = DataTestSupport.fileManager(root);
        DefaultDataService service = new DefaultDataService(manager);
        Map<DataPersistenceEnum, DataID> ids = new EnumMap<>(DataPersistenceEnum.class);
        for (DataPersistenceEnum p : DataPersistenceEnum.values()) {
            if (p != DataPersistenceEnum.UNKNOWN) {
                Data data = service.createTextData(TEXT, StandardCharsets.UTF_8, p);
                assertEquals(TEXT, data.getString(), p.name());
                ids.put(p, data.getDataID());
            }
        }
        // CACHED is taken out of the map before the file checks: it must leave no .data file, and
        // the second manager must not list it.
        DataID cached = ids.remove(DataPersistenceEnum.CACHED);
        assertFalse(folder(cached).resolve(cached + ".data").toFile().exists());

        FileDataManager second = DataTestSupport.fileManager(root);
        assertTrue(second.getPersistedDataIds().containsAll(ids.values()));
        assertFalse(second.getPersistedDataIds().contains(cached));
        for (Map.Entry<DataPersistenceEnum, DataID> entry : ids.entrySet()) {
            DataPersistenceEnum p = entry.getKey();
            DataID id = entry.getValue();
            // For COMPRESSED_ENCRYPTED this gives .data.gz.crypt; a mode that neither compresses
            // nor encrypts gives plain .data.
            String extension = ".data" + (p.isCompressed() ? ".gz" : "") + (p.isEncrypted() ? ".crypt" : "");
            File file = folder(id).resolve(id + extension).toFile();
            assertTrue(file.exists(), file.getPath());
            assertTrue(folder(id).resolve(id + ".meta").toFile().exists());
            // ISO-8859-1 maps each byte to one char, so any stored bytes decode and contains can
            // search them. The plain text is expected to be visible only when the mode neither
            // compresses nor encrypts.
            String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            assertEquals(!p.isCompressed() && !p.isEncrypted(), stored.contains("persisted text"), p.name());

            assertTrue(second.getPersistedDataIds(p).contains(id), p.name());
            Data data = second.getData(id);
            assertTrue(data instanceof TextData);
            // The second manager restores the mode and the TextData type from the folders alone,
            // since it never saw the writer's objects.
            assertEquals(p, data.getPersistence());
            assertEquals(TEXT, data.getString(), p.name());
        }
    }

    @Test
    void dataCreatedEmptyThenWrittenKeepsOneFile() throws Exception {
        DefaultDataService service = new DefaultDataService(DataTestSupport.fileManager(root));
        DataPersistenceEnum p = DataPersistenceEnum.COMPRESSED_ENCRYPTED;
        Map<String, Integer> object = Collections.singletonMap("a", 1);
        JSONData written = service.createJsonData(object, p);
        // The property is set after the content exists, yet the second manager must still see it.
        written.setCustomProperty("k", "v");
        // The singleton map serialises to {"a":1}, seven characters, hence the size 7.
        assertEquals(7, written.getSize());
        DataID json = written.getDataID();
        // The composite starts empty and gets two writes, so its stored content must be the
        // concatenation abcd.
        CompositeData composite = service.createCompositeData(p);
        composite.write("ab", StandardCharsets.UTF_8);
        composite.write("cd", StandardCharsets.UTF_8);

        FileDataManager second = DataTestSupport.fileManager(root);
        assertEquals(object, ((ObjectData) second.getData(json)).getObject(Map.class));
        assertEquals(7, second.getData(json).getSize());
        assertEquals("v", second.getData(json).getCustomProperty("k"));
        assertEquals("abcd", second.getData(composite.getDataID()).getString());
        // Counting matches of the JSON ID checks that the later writes left only one listed entry
        // for it.
        assertEquals(1, second.getPersistedDataIds().stream().filter(json::equals).count());
        second.delete(json);
        assertFalse(folder(json).resolve(json + ".data.gz.crypt").toFile().exists());
    }

    /**
     * Rebuilds the folder FileDataManager uses: the ID's epoch millis are formatted in UTC as day,
     * then hour. For example, an epoch at 14:05 UTC lands in data/<yyyyMMdd>/14.
     */
    private Path folder(DataID id) {
        Instant epoch = Instant.ofEpochMilli(id.getEpoch());
        return root.resolve("data").resolve(DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC).format(epoch))
                .resolve(DateTimeFormatter.ofPattern("HH").withZone(ZoneOffset.UTC).format(epoch));
    }
}
