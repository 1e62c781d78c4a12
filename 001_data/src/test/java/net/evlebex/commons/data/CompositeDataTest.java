/*
 * Checks three things about composite data. It keeps its parts in order through inserts, removals
 * and replacement. It takes only byte and text parts. Moving it to another manager moves its parts
 * too. File managers are rebuilt over the same temp directory to show that the state was written
 * to disk and not only held in memory.
 */
package net.evlebex.commons.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.exceptions.DataPersistenceException;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.manager.FileDataManager;
import net.evlebex.commons.data.manager.InMemoryDataManager;
import net.evlebex.commons.data.services.DataService;
import net.evlebex.commons.data.services.DefaultDataService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Composite data, also when it moves to another data manager.
 */
class CompositeDataTest {

    private static final DataPersistenceEnum P = DataPersistenceEnum.PERSISTENT;

    /**
     * JUnit supplies a fresh empty directory for each test, so file managers from different tests
     * never see each other's data.
     */
    @TempDir
    Path root;

    @Test
    void partsKeepTheirOrderAndComeBackFromANewManager() throws Exception {
        FileDataManager manager = DataTestSupport.fileManager(root);
        DataService service = new DefaultDataService(manager);
        CompositeData composite = service.createCompositeData(P);
        // Parts after these four calls: the two writes append b and d, then the adds insert a at 0
        // and c at 2, giving a, b, c, d.
        composite.write("b", StandardCharsets.UTF_8);
        composite.write(new byte[] { 'd' });
        composite.add(service.createTextData("a", StandardCharsets.UTF_8, P), 0);
        composite.add(service.createTextData("c", StandardCharsets.UTF_8, P), 2);
        assertEquals("abcd", composite.getString());
        assertArrayEquals("abcd".getBytes(StandardCharsets.UTF_8), composite.getByteArray());
        assertEquals(4, composite.getSize());
        assertEquals("c", composite.get(2).getString());

        composite.remove(0);
        // After a is removed the parts are b, c, d; replace without an index swaps the last part,
        // so d becomes D.
        composite.replace(service.createByteData("D".getBytes(StandardCharsets.UTF_8), P));
        assertEquals("bcD", composite.getString());
        composite.remove();
        assertEquals("bc", composite.getString());

        // A second file manager on the same root has no in-memory state, so both parts must come
        // back from disk.
        CompositeData reread = (CompositeData) DataTestSupport.fileManager(root).getData(composite.getDataID());
        assertEquals("bc", reread.getString());
        assertEquals("c", reread.get(1).getString());
        assertEquals(2, reread.getSize());
    }

    @Test
    void onlyByteAndTextPartsAreTaken() throws Exception {
        DataService service = new DefaultDataService(new InMemoryDataManager());
        CompositeData composite = service.createCompositeData(P);
        JSONData json = service.createJsonData("{}", StandardCharsets.UTF_8, P);
        assertThrows(IllegalArgumentException.class, () -> composite.add(json));
        assertThrows(IllegalArgumentException.class, () -> composite.add(service.createCompositeData(P)));
        // Both refusals leave the composite with no parts, which reads back as an empty string.
        assertEquals("", composite.getString());
    }

    @Test
    void movedCompositeIsServedByItsIdInTheNewManager() throws Exception {
        DataManager from = new InMemoryDataManager();
        DataManager to = DataTestSupport.fileManager(root);
        CompositeData composite = new DefaultDataService(from).createCompositeData(P);
        composite.write("x", StandardCharsets.UTF_8);
        composite.write("y", StandardCharsets.UTF_8);
        DataID partId = composite.get(0).getDataID();

        // The true flag moves instead of copying. Afterwards neither the composite nor its first
        // part is in the source manager, while the target holds the part as well.
        composite.changeDataManager(to, true);
        assertEquals("xy", ((CompositeData) to.getData(composite.getDataID())).getString());
        assertEquals("xy", ((CompositeData) DataTestSupport.fileManager(root).getData(composite.getDataID())).getString());
        assertThrows(DataPersistenceException.class, () -> from.getData(composite.getDataID()));
        assertThrows(DataPersistenceException.class, () -> from.getData(partId));
        assertFalse(from.contains(composite.getDataID()));
        assertTrue(to.contains(partId));
    }
}
