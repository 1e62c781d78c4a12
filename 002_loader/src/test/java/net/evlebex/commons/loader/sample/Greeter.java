/*
 * Common interface of the real and JAR-defined Hello classes, used by tests.
 */
package net.evlebex.commons.loader.sample;

public interface Greeter {

    String greet();

}
