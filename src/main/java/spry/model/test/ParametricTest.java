/*
 * Holds a test's limits and units, which stay null until set. StdfLoader sets each one only once,
 * from the first record that carries it, and FlyweightResult skips a null limit when it checks a
 * value.
 */
package spry.model.test;

import spry.model.Test;

/**
 * A test that measures a value; a null limit bounds nothing.
 */
public class ParametricTest extends Test {
    private Float lowLimit;
    private Float highLimit;
    private String units;

    public ParametricTest(long number, String name) {
        super(number, name);
    }

    public Float getLowLimit() {
        return this.lowLimit;
    }

    public void setLowLimit(Float lowLimit) {
        this.lowLimit = lowLimit;
    }

    public Float getHighLimit() {
        return this.highLimit;
    }

    public void setHighLimit(Float highLimit) {
        this.highLimit = highLimit;
    }

    public String getUnits() {
        return this.units;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
