/*
 * Text in ENCRYPTED and COMPRESSED_ENCRYPTED modes is written under secret A. A manager with
 * active secret B and inactive A then re-encrypts it, and each ID is read by a manager holding
 * only B (must match) and one holding only A (must not). The file test builds a new
 * FileDataManager per role on the same folders and also compares key files before and after. The
 * in-memory test keeps one manager and swaps its security service through a proxy. Both tests
 * repeat for every EncryptionStrategyEnum value.
 */
package net.evlebex.commons.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.enums.EncryptionStrategyEnum;
import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.manager.InMemoryDataManager;
import net.evlebex.commons.data.services.DataSecurityService;
import net.evlebex.commons.data.services.DefaultDataService;
import net.evlebex.commons.data.services.SimpleDataSecurityService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data encrypted under secret A is re-encrypted by a manager whose active secret is B and
 * inactive secret A, after which B alone reads it; under both key strategies and both managers.
 */
class ReencryptionTest {

    private static final String TEXT = "re-encrypted text, re-encrypted text";
    private static final DataPersistenceEnum[] MODES = { DataPersistenceEnum.ENCRYPTED,
            DataPersistenceEnum.COMPRESSED_ENCRYPTED };

    @TempDir
    Path root;

    /**
     * A null inactive secret leaves that property unset.
     */
    private static DataSecurityService security(String active, String inactive) {
        Properties properties = new Properties();
        properties.setProperty(SimpleDataSecurityService.PROPERTY_ACTIVE_SECRET, active);
        if (inactive != null) {
            properties.setProperty(SimpleDataSecurityService.PROPERTY_INACTIVE_SECRET, inactive);
        }
        return new SimpleDataSecurityService(properties);
    }

    /**
     * Any exception while reading yields null, so assertNotEquals accepts both a failed read and
     * garbled text.
     */
    private static String read(DataManager manager, DataID id) {
        try {
            return manager.getData(id).getString();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void fileManagerReencryptsUnderBothStrategies() throws Exception {
        for (EncryptionStrategyEnum strategy : EncryptionStrategyEnum.values()) {
            DataManager writer = DataTestSupport.fileManager(root, security("A", null));
            writer.setEncryptionStrategy(strategy);
            List<DataID> ids = Stream.of(MODES).map(mode -> create(writer, mode)).collect(Collectors.toList());
            List<byte[]> keys = keyFiles();
            // UNIQUE writes one key file per data item, here two for the two modes; the other
            // strategy writes none into the keys folder.
            assertEquals(strategy == EncryptionStrategyEnum.UNIQUE ? ids.size() : 0, keys.size());
            // The pause places the data's creation times before the moment the re-encryption runs.
            Thread.sleep(5);

            DataManager rotating = DataTestSupport.fileManager(root, security("B", "A"));
            rotating.setEncryptionStrategy(strategy);
            new DefaultDataService(rotating).reencryptData();

            for (DataID id : ids) {
                // A fresh manager is built for every read, so the result comes from the files
                // alone.
                DataManager onlyB = DataTestSupport.fileManager(root, security("B", null));
                onlyB.setEncryptionStrategy(strategy);
                assertEquals(TEXT, read(onlyB, id), strategy + " " + id);
                DataManager onlyA = DataTestSupport.fileManager(root, security("A", null));
                onlyA.setEncryptionStrategy(strategy);
                assertNotEquals(TEXT, read(onlyA, id));
            }
            List<byte[]> rewritten = keyFiles();
            // keyFiles sorts by path, so index i names the same key file before and after, and
            // each must now hold different bytes. When no key files were written, this loop does
            // nothing.
            for (int i = 0; i < keys.size(); i++) {
                assertFalse(java.util.Arrays.equals(keys.get(i), rewritten.get(i)));
            }
            // Data files are removed so the next strategy's managers do not meet this round's
            // data.
            Files.walk(root.resolve("data")).filter(Files::isRegularFile).map(Path::toFile).forEach(java.io.File::delete);
        }
    }

    @Test
    void inMemoryManagerReencryptsUnderBothStrategies() throws Exception {
        for (EncryptionStrategyEnum strategy : EncryptionStrategyEnum.values()) {
            DataSecurityService[] current = { security("A", null) };
            // The proxy forwards each DataSecurityService call to whatever current[0] holds. This
            // lets the secrets change while the one manager, which holds the in-memory data, stays
            // the same.
            DataSecurityService switching = (DataSecurityService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { DataSecurityService.class }, (proxy, method, args) -> {
                        try {
                            return method.invoke(current[0], args);
                        } catch (InvocationTargetException e) {
                            // Rethrowing the cause hands the caller the service's own exception
                            // instead of the reflective wrapper.
                            throw e.getCause();
                        }
                    });
            InMemoryDataManager manager = new InMemoryDataManager(0, null, switching);
            manager.setEncryptionStrategy(strategy);
            List<DataID> ids = Stream.of(MODES).map(mode -> create(manager, mode)).collect(Collectors.toList());

            current[0] = security("B", "A");
            // The instant passed is one second ahead, which places the data just created before
            // it.
            new DefaultDataService(manager).reencryptData(Instant.now().plusSeconds(1));
            // From here only B is held, so matching reads show the content now opens under B; then
            // only A, which must not give the text back.
            current[0] = security("B", null);
            for (DataID id : ids) {
                assertEquals(TEXT, read(manager, id), strategy + " " + id);
            }
            current[0] = security("A", null);
            for (DataID id : ids) {
                assertNotEquals(TEXT, read(manager, id));
            }
        }
    }

    private static DataID create(DataManager manager, DataPersistenceEnum mode) {
        try {
            return new DefaultDataService(manager).createTextData(TEXT, StandardCharsets.UTF_8, mode).getDataID();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads every file under keys in sorted path order, wrapping an IOException as
     * IllegalStateException inside the stream.
     */
    private List<byte[]> keyFiles() throws Exception {
        try (Stream<Path> walk = Files.walk(root.resolve("keys"))) {
            return walk.filter(Files::isRegularFile).sorted().map(p -> {
                try {
                    return Files.readAllBytes(p);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.toList());
        }
    }
}
