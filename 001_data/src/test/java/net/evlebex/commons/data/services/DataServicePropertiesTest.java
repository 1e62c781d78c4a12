/*
 * DefaultDataService is built from Properties only. The manager name selects FileDataManager or
 * InMemoryDataManager, by short name or by class name. Further keys set the folders, the instance
 * ID and the encryption strategy. A class name that cannot be made into the needed type makes the
 * constructor throw IllegalArgumentException.
 */
package net.evlebex.commons.data.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import net.evlebex.commons.data.Data;
import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.manager.AbstractDataManager;
import net.evlebex.commons.data.manager.FileDataManager;
import net.evlebex.commons.data.manager.InMemoryDataManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A data service set up by properties alone.
 */
class DataServicePropertiesTest {

    @TempDir
    Path root;

    /**
     * Counts regular files at any depth, since data is stored in nested folders below the given
     * root.
     */
    private static long filesUnder(Path folder) throws Exception {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void fileManagerStoresInTheFoldersThePropertiesName() throws Exception {
        Path data = Files.createDirectory(root.resolve("data"));
        Path keys = Files.createDirectory(root.resolve("keys"));
        Properties properties = new Properties();
        properties.setProperty(DefaultDataService.PROPERTY_DATA_MANAGER_NAME, DefaultDataService.FILE_DATA_MANAGER);
        // This instance ID is carried into the DataID the manager creates, checked as 42 below.
        properties.setProperty(DefaultDataService.PROPERTY_DATA_MANAGER_INSTANCE_ID, "42");
        properties.setProperty(FileDataManager.PROPERTY_DATA_ARCHIVE_PATH, data.toString());
        properties.setProperty(FileDataManager.PROPERTY_KEY_ARCHIVE_PATH, keys.toString());
        properties.setProperty(AbstractDataManager.PROPERTY_ENCRYPTION_STRATEGY, "UNIQUE");
        DataService service = new DefaultDataService(properties);

        Data stored = service.createTextData("by properties", StandardCharsets.UTF_8, DataPersistenceEnum.ENCRYPTED);
        assertEquals(42, stored.getDataID().getInstanceId());
        // With ENCRYPTED and UNIQUE, one item gives two files under data (its content and its
        // .meta) and one key file under keys.
        assertEquals(2, filesUnder(data));
        assertEquals(1, filesUnder(keys));
        // A second service from the same properties gets a new manager, which must find and
        // decrypt the data from the folders alone.
        assertEquals("by properties", new DefaultDataService(properties).getData(stored.getDataID()).getString());

        Path shared = Files.createDirectory(root.resolve("shared"));
        Properties archive = new Properties();
        archive.setProperty(DefaultDataService.PROPERTY_DATA_MANAGER_NAME, DefaultDataService.FILE_DATA_MANAGER);
        // Only the shared archive path is set, and the PERSISTENT text still gives its content and
        // .meta files below it, hence 2.
        archive.setProperty(FileDataManager.PROPERTY_ARCHIVE_PATH, shared.toString());
        new DefaultDataService(archive).createTextData("x", StandardCharsets.UTF_8, DataPersistenceEnum.PERSISTENT);
        assertEquals(2, filesUnder(shared));
    }

    @Test
    void managerIsNamedOrGivenByClass() throws Exception {
        // The short name and the fully qualified class name must both select a working in-memory
        // manager.
        for (String name : new String[] { DefaultDataService.IN_MEMORY_DATA_MANAGER, InMemoryDataManager.class.getName() }) {
            Properties properties = new Properties();
            properties.setProperty(DefaultDataService.PROPERTY_DATA_MANAGER_NAME, name);
            DataService service = new DefaultDataService(properties);
            Data data = service.createByteData(new byte[] { 5 }, DataPersistenceEnum.CACHED_COMPRESSED);
            assertEquals(5, service.getData(data.getDataID()).getByteArray()[0]);
        }
    }

    @Test
    void classesThatCannotBeMadeAreRefused() {
        String[] keys = { DefaultDataService.PROPERTY_DATA_MANAGER_NAME,
                DefaultDataService.PROPERTY_DATA_MANAGER_CACHE_SERVICE_NAME,
                DefaultDataService.PROPERTY_DATA_MANAGER_SECURITY_SERVICE_NAME };
        for (String key : keys) {
            // One name cannot be loaded; the other loads but is a String, not a manager or
            // service. Each must be refused under each of the three keys.
            for (String className : new String[] { "no.such.Type", String.class.getName() }) {
                Properties properties = new Properties();
                properties.setProperty(key, className);
                assertThrows(IllegalArgumentException.class, () -> new DefaultDataService(properties), key);
            }
        }
    }
}
