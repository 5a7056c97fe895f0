package spry.model.part;

import spry.model.Test;
import spry.model.test.TestResult;

/**
 * One insertion of one part into the tester.
 */
public interface PartInsertion {
    TestResult getResultForTest(Test test);

    String getLot();

    String getPartId();

    int getHead();

    int getSite();

    int getX();

    int getY();

    int getHardBin();

    int getSoftBin();

    boolean isPartFailed();
}
