/*
 * Stores one result whose value and pass/fail flag are fixed at construction, as StdfLoader builds
 * them from a PTR; isTestFailed reports the inverse of the passed flag. The failed-invalid flag is
 * the one mutable field, and it is false until setTestFailedInvalid is called.
 */
package spry.model.test;

import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * A result that carries its own pass/fail flag.
 */
public class SimpleTestResult implements TestResult {
    private final Test test;
    private final PartInsertion part;
    private final Float value;
    private final boolean passed;
    private boolean testFailedInvalid;

    public SimpleTestResult(Test test, PartInsertion part, Float value, boolean passed) {
        this.test = test;
        this.part = part;
        this.value = value;
        this.passed = passed;
    }

    public Test getTest() {
        return this.test;
    }

    public PartInsertion getPartInsertion() {
        return this.part;
    }

    public Float getValue() {
        return this.value;
    }

    public boolean isTestFailed() {
        return !this.passed;
    }

    public boolean isTestFailedInvalid() {
        return this.testFailedInvalid;
    }

    public void setTestFailedInvalid(boolean testFailedInvalid) {
        this.testFailedInvalid = testFailedInvalid;
    }
}
