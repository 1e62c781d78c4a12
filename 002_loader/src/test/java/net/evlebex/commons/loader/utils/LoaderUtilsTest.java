/*
 * Checks that StreamUtil.toByteArray reads either to the end or an exact count. It also checks
 * FileNameUtil.getExtension on a name with several dots, a name with none, and a missing file.
 */
package net.evlebex.commons.loader.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StreamUtil and FileNameUtil.
 */
class LoaderUtilsTest {

    @Test
    void toByteArrayReadsToTheEndOrAnExactSize() throws IOException {
        // 10000 bytes with only the last one set, so a read that stops early or drops the tail
        // would fail.
        byte[] bytes = new byte[10000];
        bytes[9999] = 7;
        assertArrayEquals(bytes, StreamUtil.toByteArray(new ByteArrayInputStream(bytes)));
        // A size of 2 reads only two of the three bytes.
        assertArrayEquals(new byte[] { 1, 2 }, StreamUtil.toByteArray(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 2));
        // A size of -1 reads to the end, the case of a JAR entry whose size is not recorded.
        assertArrayEquals(bytes, StreamUtil.toByteArray(new ByteArrayInputStream(bytes), -1));
        // A stream shorter than the given size fails instead of returning fewer bytes.
        assertThrows(IOException.class, () -> StreamUtil.toByteArray(new ByteArrayInputStream(new byte[] { 1 }), 2));
    }

    @Test
    void extensionIsAfterTheLastDot(@TempDir Path folder) throws IOException {
        File tarGz = Files.createFile(folder.resolve("a.tar.gz")).toFile();
        File none = Files.createFile(folder.resolve("plain")).toFile();
        assertEquals("gz", FileNameUtil.getExtension(tarGz));
        assertEquals("", FileNameUtil.getExtension(none));
        // A file that does not exist gives null rather than "jar".
        assertNull(FileNameUtil.getExtension(folder.resolve("missing.jar").toFile()));
    }
}
