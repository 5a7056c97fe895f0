/*
 * Collects results in order and answers every read through its last entry, while
 * setTestFailedInvalid reaches every entry. getResult returns null for an index out of range, so
 * an empty list has no last result and its delegating getters need at least one entry.
 * MultipleTestResultByTestTableModel unwraps these lists itself to pick a repeat or a pin.
 */
package spry.model.test;

import java.util.ArrayList;
import java.util.List;

import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * Results in order: the repeats of a test, or one result per pin. It answers as its last result.
 */
public class TestResultList implements TestResult {
    private final List<TestResult> results = new ArrayList<>();

    public void addResult(TestResult result) {
        this.results.add(result);
    }

    public TestResult getResult(int index) {
        return index >= 0 && index < this.results.size() ? this.results.get(index) : null;
    }

    public TestResult getLastResult() {
        return getResult(this.results.size() - 1);
    }

    public Test getTest() {
        return getLastResult().getTest();
    }

    public PartInsertion getPartInsertion() {
        return getLastResult().getPartInsertion();
    }

    public Float getValue() {
        return getLastResult().getValue();
    }

    public boolean isTestFailed() {
        return getLastResult().isTestFailed();
    }

    public boolean isTestFailedInvalid() {
        return getLastResult().isTestFailedInvalid();
    }

    public void setTestFailedInvalid(boolean testFailedInvalid) {
        this.results.forEach(result -> result.setTestFailedInvalid(testFailedInvalid));
    }
}
