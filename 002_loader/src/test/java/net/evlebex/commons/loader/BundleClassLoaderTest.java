/*
 * Exercises the loaders handed out by BundleClassLoaderFactory with the sample Hello class and the
 * JARs built by ProxyJars. It checks constructor choice, error cases, proxy selection by order and
 * by qualifier, and the effect of each unload method. The first test shows the factory returns the
 * same loader for a name, so each test uses its own name to keep its JARs and flags apart from the
 * others.
 */
package net.evlebex.commons.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import net.evlebex.commons.loader.exceptions.BundleClassLoaderException;
import net.evlebex.commons.loader.sample.Greeter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Named loaders, creating by class name, proxy classes and unloading, through the factory's
 * loaders, as a caller uses them.
 */
class BundleClassLoaderTest {

    private static final String HELLO = "net.evlebex.commons.loader.sample.Hello";

    @TempDir
    Path folder;

    private static BundleClassLoader loader(String name) {
        return BundleClassLoaderFactory.getInstance().getBundleClassLoader(name);
    }

    private static String greet(Object object) {
        // The cast also works on proxy objects, because their loader gets Greeter from the
        // bundle's loader, so both sides share the same interface.
        return ((Greeter) object).greet();
    }

    @Test
    void factoryKeepsOneLoaderPerName() {
        assertSame(loader("one"), loader("one"));
        assertNotSame(loader("one"), loader("two"));
        assertEquals("two", loader("two").getName());
    }

    @Test
    void createPicksTheConstructorFromArgumentsOrParameterTypes() {
        BundleClassLoader loader = loader("create");
        assertEquals("real", greet(loader.create(HELLO)));
        // A null arguments array is treated as no arguments.
        assertEquals("real", greet(loader.create(HELLO, (Object[]) null)));
        assertEquals("x", greet(loader.create(HELLO, new Object[] { "x" })));
        // 5 is boxed to Integer and picks Hello(Integer).
        assertEquals("real 5", greet(loader.create(HELLO, 5)));
        // Both (String, int) and (CharSequence, int) accept these arguments; the String one is
        // more specific.
        assertEquals("s t2", greet(loader.create(HELLO, new Object[] { "t", 2 })));
        // A StringBuilder is not a String, so only the CharSequence constructor accepts it.
        assertEquals("cs b2", greet(loader.create(HELLO, new StringBuilder("b"), 2)));
        // A null fits Hello(String) and Hello(Integer) alike, so the parameter types decide; with
        // String.class the text is null and greet returns null.
        assertEquals("real null", greet(loader.create(HELLO, new Object[] { null }, new Class<?>[] { Integer.class })));
        assertEquals(null, greet(loader.create(HELLO, new Object[] { null }, new Class<?>[] { String.class })));
    }

    @Test
    void createFailsForMissingClassOrConstructor() {
        BundleClassLoader loader = loader("create-errors");
        assertThrows(BundleClassLoaderException.class, () -> loader.create("no.such.Type"));
        // No constructor takes a Double, and no parameter types are given.
        assertThrows(BundleClassLoaderException.class, () -> loader.create(HELLO, new Object[] { 1.5 }));
        // Hello(String) and Hello(Integer) tie on a null argument, and no types are given to break
        // the tie.
        assertThrows(BundleClassLoaderException.class, () -> loader.create(HELLO, new Object[] { null }));
        // Hello has no Double constructor, so getConstructor fails and the error is wrapped.
        assertThrows(BundleClassLoaderException.class, () -> loader.create(HELLO, new Object[] { 1.5 },
                new Class<?>[] { Double.class }));
    }

    @Test
    void autoProxyCreatesTheJarClass() throws Exception {
        BundleClassLoader loader = loader("proxy");
        // Bytes added this way get the generated name "proxy-1.jar", as the last assertion shows.
        loader.addResource(ProxyJars.helloJar(folder, "proxy"));
        assertEquals("real", greet(loader.create(HELLO)));
        loader.setAutoProxyEnabled(true);
        // The proxy's count starts at 1 when its class is defined; the next create reuses the same
        // definition and gets 2.
        assertEquals("proxy 1", greet(loader.create(HELLO)));
        assertEquals("proxy 2", greet(loader.create(HELLO, new Object[0], null)));
        // This overload always uses the real class, so "x" comes from Hello(String).
        assertEquals("x", greet(loader.create(HELLO, new Object[] { "x" })));
        assertEquals(Collections.singletonList("proxy-1.jar"), loader.getLoadedResourceNames());
    }

    @Test
    void qualifierPicksTheJar() throws Exception {
        BundleClassLoader loader = loader("qualifier");
        File a = ProxyJars.write(folder, "a.jar", ProxyJars.helloJar(folder, "A"));
        File b = ProxyJars.write(folder, "b.jar", ProxyJars.helloJar(folder, "B"));
        // One File and one URL; their names come from the file name and the URL path, "a.jar" and
        // "b.jar".
        loader.addResources(Arrays.asList(a, b.toURI().toURL()));
        loader.setAutoProxyEnabled(true);
        assertEquals("B 1", greet(loader.create(HELLO, "b.jar")));
        assertEquals("A 1", greet(loader.create(HELLO, "a.jar")));
        // No JAR is named "c.jar", so the real class is created.
        assertEquals("real", greet(loader.create(HELLO, "c.jar")));
        assertEquals(Arrays.asList("a.jar", "b.jar"), loader.getLoadedResourceNames());
    }

    @Test
    void resourcesOfAnotherKindAreRefused() throws Exception {
        BundleClassLoader loader = loader("refused");
        // Valid JAR bytes under a ".txt" name: the refusal comes from the extension, not from the
        // content.
        File text = ProxyJars.write(folder, "a.txt", ProxyJars.helloJar(folder, "T"));
        assertThrows(BundleClassLoaderException.class, () -> loader.addResource(text));
        // A String path is not a File, URL or byte[], so the list is refused before anything is
        // added.
        assertThrows(IllegalArgumentException.class, () -> loader.addResources(Arrays.asList(text.getPath())));
        assertTrue(loader.getLoadedResourceNames().isEmpty());
    }

    @Test
    void unloadedProxyClassIsDefinedAnew() throws Exception {
        BundleClassLoader loader = loader("unload");
        loader.addResource(ProxyJars.write(folder, "u.jar", ProxyJars.helloJar(folder, "U")));
        loader.setAutoProxyEnabled(true);
        assertEquals("U 1", greet(loader.create(HELLO)));
        assertEquals("U 2", greet(loader.create(HELLO)));
        // Still one name after two creates, because loaded classes are keyed by name.
        assertEquals(Collections.singletonList(HELLO), loader.getLoadedClassNames());

        loader.unloadClass(HELLO);
        assertTrue(loader.getLoadedClassNames().isEmpty());
        // A fresh loader defined the class again, so its count restarts at 1.
        assertEquals("U 1", greet(loader.create(HELLO)));
        loader.unloadAllClasses();
        assertEquals("U 1", greet(loader.create(HELLO)));

        loader.unloadResource("u.jar");
        assertTrue(loader.getLoadedResourceNames().isEmpty());
        // Without its JAR, the bundle is left with only the real class.
        assertEquals("real", greet(loader.create(HELLO)));

        loader.addResource(ProxyJars.helloJar(folder, "V"));
        // unloadAll also drops the JAR under the generated name added just before.
        loader.unloadAll();
        assertTrue(loader.getLoadedResourceNames().isEmpty());
        assertTrue(loader.getLoadedClassNames().isEmpty());
        assertEquals("real", greet(loader.create(HELLO)));
    }
}
