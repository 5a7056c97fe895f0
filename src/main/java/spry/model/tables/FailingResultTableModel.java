package spry.model.tables;

import spry.model.test.TestResult;

/**
 * A table model that names the result each cell shows, so failing results can be highlighted.
 */
public interface FailingResultTableModel {
    /**
     * The result of the cell in model coordinates, or null where the cell shows no result.
     */
    TestResult getCellResult(int row, int column);

    /**
     * A failing cell's result failed, and that failure is not flagged invalid.
     */
    default boolean isFailingResultCell(int row, int column) {
        TestResult result = getCellResult(row, column);
        return result != null && result.isTestFailed() && !result.isTestFailedInvalid();
    }
}
