/*
 * Shows one row per test result, with the part's fields in columns 0 to 8, the test's fields in 9
 * to 14 and the result in 15 and 16. The subclass supplies the rows through getRowCount and
 * getRowUnit. Each cell reads the result, its part and its test, which must be a ParametricTest.
 */
package spry.model.tables;

import javax.swing.table.AbstractTableModel;

import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;

/**
 * One row per result, filled from the result, its test and its part. Columns 15 and 16 are the
 * result cells.
 */
public abstract class PartTestTableModel extends AbstractTableModel
    implements FailingResultTableModel {
    private static final String[] COLUMN_NAMES = {"Lot", "Part ID", "Head", "Site", "X", "Y",
        "HW Bin", "SW Bin", "Part Pass/Fail", "Test Number", "Test Name", "Pin", "Units",
        "Low Limit", "High Limit", "Result", "Pass/Fail"};

    /**
     * Must not return null for a row in range, because getValueAt reads the result's part and test
     * at once.
     */
    public abstract TestResult getRowUnit(int row);

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    public Object getValueAt(int row, int column) {
        TestResult result = getRowUnit(row);
        PartInsertion part = result.getPartInsertion();
        ParametricTest test = (ParametricTest) result.getTest();
        return switch (column) {
            case 0 -> part.getLot();
            case 1 -> part.getPartId();
            case 2 -> part.getHead();
            case 3 -> part.getSite();
            case 4 -> part.getX();
            case 5 -> part.getY();
            case 6 -> part.getHardBin();
            case 7 -> part.getSoftBin();
            case 8 -> part.isPartFailed() ? "Fail" : "Pass";
            case 9 -> test.getNumber();
            case 10 -> test.getName();
            case 11 -> result.getPin();
            case 12 -> test.getUnits();
            case 13 -> test.getLowLimit();
            case 14 -> test.getHighLimit();
            case 15 -> result.getValue();
            // Pass/Fail reads isTestFailed alone, so a failed-invalid result still shows Fail even
            // though it is not highlighted.
            default -> result.isTestFailed() ? "Fail" : "Pass";
        };
    }

    public TestResult getCellResult(int row, int column) {
        // Only the Result and Pass/Fail cells carry the row's result, so only those cells can be
        // highlighted.
        return column == 15 || column == 16 ? getRowUnit(row) : null;
    }
}
