/*
 * Runs two demonstrations in sequence: a text is written through a data service backed by files in
 * a throwaway directory and then fetched again by its ID, and afterwards a bundle class loader
 * builds an object from a class name. The second part does not depend on the first, which finishes
 * before it starts.
 */
package net.evlebex.commons.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.evlebex.commons.data.TextData;
import net.evlebex.commons.data.enums.DataPersistenceEnum;
import net.evlebex.commons.data.manager.FileDataManager;
import net.evlebex.commons.data.services.DataService;
import net.evlebex.commons.data.services.DefaultDataService;
import net.evlebex.commons.loader.BundleClassLoader;
import net.evlebex.commons.loader.BundleClassLoaderFactory;

import org.apache.commons.io.FileUtils;

/**
 * Stores an encrypted text in files and reads it back, then creates an object by class name.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // The finally block deletes this directory even if storing or reading fails.
        File folder = Files.createTempDirectory("evlebex-example").toFile();
        try {
            String folderPath = folder.getPath();
            // Both path arguments name the temporary folder.
            DataService service = new DefaultDataService(new FileDataManager(0, null, null, folderPath, folderPath));
            TextData stored = service.createTextData("Hello from the data service", StandardCharsets.UTF_8,
                    DataPersistenceEnum.ENCRYPTED);
            // The text is fetched again by ID through the service rather than from the returned
            // object.
            System.out.println("Read back " + stored.getDataID() + ": "
                    + service.getData(stored.getDataID()).getString());
        } finally {
            FileUtils.deleteDirectory(folder);
        }

        BundleClassLoader loader = BundleClassLoaderFactory.getInstance().getBundleClassLoader("example");
        // The class name is given as a string and its single argument is passed in an Object
        // array.
        Object created = loader.create("java.lang.StringBuilder", new Object[] { "Hello from the bundle class loader" });
        System.out.println("Created " + created.getClass().getName() + ": " + created);
    }

    private Example() {
    }
}
