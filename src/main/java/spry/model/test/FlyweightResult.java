package spry.model.test;

import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * One pin's value of a parent result. Test, part and invalid flag are the parent's; the value
 * fails against the limits of the parent's test.
 */
public class FlyweightResult implements TestResult {
    private final TestResult parent;
    private final Float value;
    private final Integer pin;

    public FlyweightResult(TestResult parent, Float value, Integer pin) {
        this.parent = parent;
        this.value = value;
        this.pin = pin;
    }

    public Test getTest() {
        return this.parent.getTest();
    }

    public PartInsertion getPartInsertion() {
        return this.parent.getPartInsertion();
    }

    public Float getValue() {
        return this.value;
    }

    public boolean isTestFailed() {
        ParametricTest test = (ParametricTest) getTest();
        return (test.getLowLimit() != null && this.value < test.getLowLimit())
            || (test.getHighLimit() != null && this.value > test.getHighLimit());
    }

    public boolean isTestFailedInvalid() {
        return this.parent.isTestFailedInvalid();
    }

    public void setTestFailedInvalid(boolean testFailedInvalid) {
        this.parent.setTestFailedInvalid(testFailedInvalid);
    }

    @Override
    public Integer getPin() {
        return this.pin;
    }
}
