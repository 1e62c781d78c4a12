package net.evlebex.commons.loader.sample;

/**
 * The real class; the tests' JARs hold a proxy class of the same name.
 */
public class Hello implements Greeter {

    private final String text;

    public Hello() {
        this("real");
    }

    public Hello(String text) {
        this.text = text;
    }

    public Hello(Integer number) {
        this("real " + number);
    }

    public Hello(CharSequence text, int times) {
        this("cs " + text + times);
    }

    public Hello(String text, int times) {
        this("s " + text + times);
    }

    @Override
    public String greet() {
        return text;
    }
}
