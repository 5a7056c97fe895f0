package spry.model;

/**
 * A test of the test program, known by its number and name.
 */
public abstract class Test {
    private final long number;
    private final String name;

    public Test(long number, String name) {
        this.number = number;
        this.name = name;
    }

    public long getNumber() {
        return this.number;
    }

    public String getName() {
        return this.name;
    }
}
