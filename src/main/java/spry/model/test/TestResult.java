package spry.model.test;

import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * The result of one test on one part insertion. A failed-invalid result's pass/fail flag is not to
 * be trusted (STDF PTR TEST_FLG bit 6), so its failure is never highlighted.
 */
public interface TestResult {
    Test getTest();

    PartInsertion getPartInsertion();

    Float getValue();

    boolean isTestFailed();

    boolean isTestFailedInvalid();

    void setTestFailedInvalid(boolean testFailedInvalid);

    default Integer getPin() {
        return null;
    }
}
