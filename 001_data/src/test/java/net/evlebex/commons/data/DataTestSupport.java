package net.evlebex.commons.data;

import java.io.File;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.evlebex.commons.data.manager.DataManager;
import net.evlebex.commons.data.manager.FileDataManager;
import net.evlebex.commons.data.manager.InMemoryDataManager;
import net.evlebex.commons.data.services.DataSecurityService;

/**
 * Makes the two data managers as a caller would: FileDataManager gets its data and key folders
 * under a temporary folder, so nothing is written to the home folder.
 */
public final class DataTestSupport {

    public static FileDataManager fileManager(Path root) {
        return fileManager(root, null);
    }

    public static FileDataManager fileManager(Path root, DataSecurityService securityService) {
        File data = root.resolve("data").toFile();
        File keys = root.resolve("keys").toFile();
        data.mkdirs();
        keys.mkdirs();
        return new FileDataManager(0, null, securityService, data.getPath(), keys.getPath());
    }

    /** Both managers, the file one on the given folder. */
    public static Stream<DataManager> managers(Path root) {
        return Stream.of(new InMemoryDataManager(), fileManager(root));
    }

    private DataTestSupport() {
    }
}
