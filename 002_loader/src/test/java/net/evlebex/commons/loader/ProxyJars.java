/*
 * Builds small JARs for the tests. It compiles a Hello source with the system Java compiler and
 * packs the one class file it produces. That class implements the test Greeter and counts its
 * instances in a static field, so a count of 1 after an unload shows the class was defined anew.
 */
package net.evlebex.commons.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Makes a proxy JAR at run time: a class named like sample.Hello whose greet() returns the given
 * word and a count of the instances made since the class was defined.
 */
final class ProxyJars {

    static byte[] helloJar(Path folder, String word) throws IOException {
        // The word is placed inside a Java string literal exactly as given.
        String source = "package net.evlebex.commons.loader.sample;"
                + "public class Hello implements Greeter {"
                + "  private static int count;"
                + "  private final int number = ++count;"
                + "  public String greet() { return \"" + word + " \" + number; }"
                + "}";
        // A new folder for each call keeps the class files built for different words apart.
        Path classes = Files.createTempDirectory(folder, "classes");
        // The source lives only in memory; the URI just gives the compiler a name for it.
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///Hello.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // getSystemJavaCompiler returns null on a runtime that has no compiler.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The test class path lets the source find Greeter, and -d writes Hello.class under its
        // package folders.
        boolean compiled = compiler.getTask(null, null, null, Arrays.asList("-d", classes.toString(), "-cp",
                System.getProperty("java.class.path")), null, Arrays.asList(file)).call();
        if (!compiled) {
            throw new IOException("Proxy source did not compile.");
        }
        // The same path that DefaultProxyClassLoader looks up for the dotted class name.
        String entry = "net/evlebex/commons/loader/sample/Hello.class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the JAR before its bytes are taken.
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry(entry));
            jar.write(Files.readAllBytes(classes.resolve(entry)));
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }

    static File write(Path folder, String name, byte[] jar) throws IOException {
        // Returns a File so tests can use the File and URL forms of addResource.
        return Files.write(folder.resolve(name), jar).toFile();
    }

    private ProxyJars() {
    }
}
