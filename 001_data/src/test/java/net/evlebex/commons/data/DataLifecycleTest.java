/*
 * Runs data items through persistence changes, metadata edits, deletion, write-once content,
 * manager changes and associations, mostly in a loop over every manager from DataTestSupport.
 * Results on disk are checked in two ways. One lists the files whose names start with the data ID.
 * The other opens a fresh file manager over the same root, which can only answer from what was
 * written. Failed or refused operations must leave persistence and content as they were.
 */
package net.evlebex.commons.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.exceptions.DataAlreadyExistsException;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.manager.FileDataManager;
import net.evlebex.commons.data.manager.InMemoryDataManager;
import net.evlebex.commons.data.services.DataService;
import net.evlebex.commons.data.services.DefaultDataService;
import net.evlebex.commons.data.streams.DataCacheOutputStream;
import net.evlebex.commons.data.streams.DataOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What happens to stored data over its life: persistence and metadata changes, deletion,
 * write-once content, a change of data manager and associations.
 */
class DataLifecycleTest {

    private static final String TEXT = "lifecycle text";

    @TempDir
    Path root;

    /**
     * Walks the whole tree under root and returns every file whose name begins with the ID's text
     * form, whatever its ending; the try closes the walk's directory handles.
     */
    private static File[] files(Path root, DataID id) throws Exception {
        try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> p.getFileName().toString().startsWith(id.toString())).map(Path::toFile)
                    .toArray(File[]::new);
        }
    }

    @Test
    void changePersistenceRewritesTheFileAndKeepsTheContent() throws Exception {
        DataService service = new DefaultDataService(DataTestSupport.fileManager(root));
        Data data = service.createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.PERSISTENT);
        // Switching to COMPRESSED_ENCRYPTED must store the same content again: afterwards exactly
        // two files carry the ID, and one of them has the .data.gz.crypt ending.
        data.changePersistence(DataPersistenceEnum.COMPRESSED_ENCRYPTED);
        assertEquals(DataPersistenceEnum.COMPRESSED_ENCRYPTED, data.getPersistence());
        assertEquals(TEXT, data.getString());
        File[] files = files(root, data.getDataID());
        assertEquals(2, files.length);
        assertTrue(Arrays.stream(files).anyMatch(f -> f.getName().endsWith(".data.gz.crypt")));
        assertEquals(TEXT, DataTestSupport.fileManager(root).getData(data.getDataID()).getString());

        Data broken = service.createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.COMPRESSED);
        File stored = Arrays.stream(files(root, broken.getDataID())).filter(f -> f.getName().endsWith(".gz")).findFirst().get();
        // Overwriting the .gz file with text that is not gzip makes the old content unreadable, so
        // the change must throw and keep COMPRESSED.
        Files.write(stored.toPath(), "not gzip".getBytes(StandardCharsets.UTF_8));
        assertThrows(DataPersistenceException.class, () -> broken.changePersistence(DataPersistenceEnum.PERSISTENT));
        assertEquals(DataPersistenceEnum.COMPRESSED, broken.getPersistence());
    }

    @Test
    void refusedPersistenceChangesChangeNothing() throws Exception {
        // The cast turns the stream's iterator method into an Iterable, so the stream can feed a
        // for-each loop; it is consumed only once.
        for (DataManager manager : (Iterable<DataManager>) DataTestSupport.managers(root)::iterator) {
            DataService service = new DefaultDataService(manager);
            Data encrypted = service.createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.ENCRYPTED);
            // These changes are refused without an exception: ENCRYPTED stays ENCRYPTED, and
            // PERSISTENT does not drop to CACHED.
            encrypted.changePersistence(DataPersistenceEnum.PERSISTENT);
            assertEquals(DataPersistenceEnum.ENCRYPTED, encrypted.getPersistence());
            assertEquals(TEXT, encrypted.getString());
            Data plain = service.createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.PERSISTENT);
            plain.changePersistence(DataPersistenceEnum.CACHED);
            assertEquals(DataPersistenceEnum.PERSISTENT, plain.getPersistence());
            // Releasing persistent data does not remove it; the manager still returns the text.
            manager.release(plain.getDataID());
            assertEquals(TEXT, manager.getData(plain.getDataID()).getString());
        }
    }

    @Test
    void metadataComesBackFromANewManager() throws Exception {
        Data data = new DefaultDataService(DataTestSupport.fileManager(root)).createByteData("\u00e4".getBytes(
                StandardCharsets.ISO_8859_1), DataPersistenceEnum.COMPRESSED);
        // Each setter runs after creation, so the fresh manager below sees these values only if
        // every change was stored.
        data.setContentType("text/x-custom");
        data.setCharset(StandardCharsets.ISO_8859_1);
        data.setCustomProperty("owner", "batch");
        // An empty property value must come back as an empty string, not be lost.
        data.setCustomProperty("note", "");
        Data reread = DataTestSupport.fileManager(root).getData(data.getDataID());
        assertEquals("text/x-custom", reread.getContentType());
        assertEquals(StandardCharsets.ISO_8859_1, reread.getCharset());
        assertEquals("batch", reread.getCustomProperty("owner"));
        assertEquals("", reread.getCustomProperty("note"));
        // The single stored byte decodes to this one character only with ISO-8859-1, so this also
        // checks that the charset was kept.
        assertEquals("\u00e4", reread.getString());
    }

    @Test
    void deletedDataIsGone() throws Exception {
        for (DataManager manager : (Iterable<DataManager>) DataTestSupport.managers(root)::iterator) {
            DataService service = new DefaultDataService(manager);
            Data one = service.createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.CACHED_ENCRYPTED);
            Data two = service.createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.PERSISTENT);
            Data three = service.createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.CACHED);
            // Both the single-ID and the list form of deleteData are used, over cached-encrypted,
            // persistent and cached data.
            service.deleteData(one.getDataID());
            service.deleteData(Arrays.asList(two.getDataID(), three.getDataID()));
            for (Data data : Arrays.asList(one, two, three)) {
                assertThrows(DataPersistenceException.class, () -> service.getData(data.getDataID()));
                // For the file manager this shows that no file with the ID is left under the root.
                assertEquals(0, files(root, data.getDataID()).length);
            }
        }
    }

    @Test
    void contentIsWrittenOnceAndIdsAreUnique() throws Exception {
        for (DataManager manager : (Iterable<DataManager>) DataTestSupport.managers(root)::iterator) {
            DataService service = new DefaultDataService(manager);
            Data data = service.createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.PERSISTENT);
            // Content given at creation counts as written, so both write forms throw and the text
            // is unchanged.
            assertThrows(UnsupportedOperationException.class, () -> data.write(new byte[] { 1 }));
            assertThrows(UnsupportedOperationException.class, () -> data.write("again", StandardCharsets.UTF_8));
            assertEquals(TEXT, data.getString());
            // A fresh lock lets the test see whether the failed stream constructors left it held;
            // they must throw without keeping the write lock.
            ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
            assertThrows(UnsupportedOperationException.class, () -> new DataOutputStream(new ByteArrayOutputStream(),
                    data.getDataID(), manager, lock.writeLock(), 100L));
            assertThrows(UnsupportedOperationException.class,
                    () -> new DataCacheOutputStream(data.getDataID(), manager, lock.writeLock(), 100L));
            assertFalse(lock.isWriteLocked());
            // Creating data under an existing ID is refused with its own exception.
            assertThrows(DataAlreadyExistsException.class,
                    () -> service.createData(data.getDataID(), new byte[] { 1 }, DataPersistenceEnum.PERSISTENT));

            // Data created without content can still take its one write.
            Data empty = service.createTextData(DataPersistenceEnum.PERSISTENT);
            empty.write("later", StandardCharsets.UTF_8);
            assertEquals("later", empty.getString());
        }
    }

    @Test
    void changeDataManagerCopiesContentAndMetadata() throws Exception {
        DataManager from = new InMemoryDataManager();
        FileDataManager to = DataTestSupport.fileManager(root);
        // These non-ASCII letters each take one byte in ISO-8859-1; reading them back equal shows
        // that the charset travelled with the content.
        String greeting = "Gr\u00fc\u00dfe aus K\u00f6ln";
        Data kept = new DefaultDataService(from).createTextData(greeting, StandardCharsets.ISO_8859_1, DataPersistenceEnum.ENCRYPTED);
        kept.setContentType("text/x-greeting");
        kept.setCustomProperty("k", "v");
        // Without the flag this is a copy: the source below still returns the greeting.
        kept.changeDataManager(to);
        Data copy = to.getData(kept.getDataID());
        assertEquals(greeting, copy.getString());
        assertEquals("text/x-greeting", copy.getContentType());
        assertEquals("v", copy.getCustomProperty("k"));
        assertEquals(greeting, from.getData(kept.getDataID()).getString());
        Data reread = DataTestSupport.fileManager(root).getData(kept.getDataID());
        assertEquals("v", reread.getCustomProperty("k"));
        // A fresh manager confirms that the copy wrote the property and the ENCRYPTED persistence
        // to disk.
        assertEquals(DataPersistenceEnum.ENCRYPTED, reread.getPersistence());

        Data moved = new DefaultDataService(from).createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.PERSISTENT);
        moved.changeDataManager(to, true);
        assertEquals(TEXT, to.getData(moved.getDataID()).getString());
        assertThrows(DataPersistenceException.class, () -> from.getData(moved.getDataID()));
        // kept is still in from, so copying it back collides with the existing entry.
        assertThrows(DataAlreadyExistsException.class, () -> kept.changeDataManager(from));
    }

    @Test
    void associatedDataStaysUntilDisassociated() throws Exception {
        DataManager manager = new InMemoryDataManager();
        Data data = new DefaultDataService(manager).createTextData(TEXT, StandardCharsets.UTF_8, DataPersistenceEnum.CACHED);
        data.associate("user");
        // An association keeps CACHED data in the manager across a release.
        data.release();
        assertTrue(manager.contains(data.getDataID()));
        assertEquals(TEXT, manager.getData(data.getDataID()).getString());
        data.disassociate("user");
        assertFalse(data.isAssociated());
        // With the only association gone, release now removes the data.
        data.release();
        assertFalse(manager.contains(data.getDataID()));
    }
}
