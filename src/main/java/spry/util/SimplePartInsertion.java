package spry.util;

import java.util.HashMap;
import java.util.Map;

import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;

/**
 * A part insertion filled by StdfLoader. Results are kept by test number, so a test of the same
 * number read from another file of the lot finds them.
 */
public class SimplePartInsertion implements PartInsertion {
    final Map<Long, TestResult> results = new HashMap<>();
    String lot;
    String partId;
    int head;
    int site;
    int x;
    int y;
    int hardBin;
    int softBin;
    boolean partFailed;

    public TestResult getResultForTest(Test test) {
        return this.results.get(test.getNumber());
    }

    public String getLot() {
        return this.lot;
    }

    public String getPartId() {
        return this.partId;
    }

    public int getHead() {
        return this.head;
    }

    public int getSite() {
        return this.site;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getHardBin() {
        return this.hardBin;
    }

    public int getSoftBin() {
        return this.softBin;
    }

    public boolean isPartFailed() {
        return this.partFailed;
    }
}
