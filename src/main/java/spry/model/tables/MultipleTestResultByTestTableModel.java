/*
 * Lays out results with one row per test and one column per part insertion. Rows are the tests
 * given to setRows plus seven part-field rows, placed before or after the tests by
 * setNonTestRowsFirst. Columns are seven fixed test columns, then part columns whose count and
 * parts the subclass supplies through getColumnCount and getPartInsertion. getValueAt fills the
 * fixed columns from the row's test, part-field cells from the column's part and result cells
 * through getCellResult, which also decides highlighting. Each setter fires a data change so shown
 * tables redraw.
 */
package spry.model.tables;

import javax.swing.table.AbstractTableModel;

import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;

/**
 * One row per test (or test pin) and seven rows of part fields; seven test columns, then one part
 * insertion per column.
 */
public abstract class MultipleTestResultByTestTableModel extends AbstractTableModel
    implements FailingResultTableModel {
    private static final String[] COLUMN_NAMES = {"Test Number", "Test Name", "Pin", "Units",
        "Low Limit", "High Limit", "Part Field"};
    private static final String[] NON_TEST_ROW_NAMES = {"Part ID", "Head", "Site", "X", "Y",
        "HW Bin", "SW Bin"};

    /**
     * rowTest, rowPin and rowPinIndex are parallel: entry i of each describes test row i, so
     * setRows needs arrays of equal length. A null pin makes the row the whole test; otherwise
     * rowPinIndex picks that pin's entry in a list of pins.
     */
    private Test[] rowTest = {};
    private Integer[] rowPin = {};
    private int[] rowPinIndex = {};
    private boolean nonTestRowsFirst;
    private boolean retrievingByColumn;

    /**
     * Called only for part columns and only while retrieving by column, with the row and column in
     * model coordinates.
     */
    public abstract PartInsertion getPartInsertion(int row, int column);

    public void setRows(Test[] tests, Integer[] pins, int[] pinIndexes) {
        this.rowTest = tests;
        this.rowPin = pins;
        this.rowPinIndex = pinIndexes;
        fireTableDataChanged();
    }

    public void setNonTestRowsFirst(boolean nonTestRowsFirst) {
        this.nonTestRowsFirst = nonTestRowsFirst;
        fireTableDataChanged();
    }

    /**
     * Part cells are retrieved from their column's part insertion only while this is true.
     */
    public void setRetrievingByColumn(boolean retrievingByColumn) {
        this.retrievingByColumn = retrievingByColumn;
        fireTableDataChanged();
    }

    public int getRowCount() {
        return this.rowTest.length + NON_TEST_ROW_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        return column < COLUMN_NAMES.length ? COLUMN_NAMES[column] : super.getColumnName(column);
    }

    /**
     * The index of the row's test, out of range on a non-test row.
     */
    private int testIndex(int row) {
        // With three tests and the part-field rows first, row 2 gives -5 and row 7 gives 0. With
        // those rows last, row 3 gives 3, which is past the tests.
        return this.nonTestRowsFirst ? row - NON_TEST_ROW_NAMES.length : row;
    }

    public Object getValueAt(int row, int column) {
        int index = testIndex(row);
        boolean partColumn = column >= COLUMN_NAMES.length;
        if (index < 0 || index >= this.rowTest.length) {
            // Index of the part field, from 0 for Part ID to 6 for SW Bin. With three tests and
            // the part-field rows last, row 4 gives 1, which is Head.
            int field = this.nonTestRowsFirst ? row : row - this.rowTest.length;
            if (!partColumn || !this.retrievingByColumn) {
                // Only the Part Field column names the row. The other fixed columns, and the part
                // columns while not retrieving, stay empty.
                return column == COLUMN_NAMES.length - 1 ? NON_TEST_ROW_NAMES[field] : null;
            }
            PartInsertion part = getPartInsertion(row, column);
            return switch (field) {
                case 0 -> part.getPartId();
                case 1 -> part.getHead();
                case 2 -> part.getSite();
                case 3 -> part.getX();
                case 4 -> part.getY();
                case 5 -> part.getHardBin();
                default -> part.getSoftBin();
            };
        }
        if (partColumn) {
            TestResult result = getCellResult(row, column);
            return result == null ? null : result.getValue();
        }
        // Test rows need a ParametricTest for their fixed columns; the Part Field column of a test
        // row stays empty.
        ParametricTest test = (ParametricTest) this.rowTest[index];
        return switch (column) {
            case 0 -> test.getNumber();
            case 1 -> test.getName();
            case 2 -> this.rowPin[index];
            case 3 -> test.getUnits();
            case 4 -> test.getLowLimit();
            case 5 -> test.getHighLimit();
            default -> null;
        };
    }

    /**
     * A list of repeats answers with its final repeat; a list of pins on a pin row with the pin's
     * result.
     */
    public TestResult getCellResult(int row, int column) {
        int index = testIndex(row);
        // Fixed columns, part-field rows and a table not retrieving by column show no result, so
        // none of them is highlighted.
        if (column < COLUMN_NAMES.length || !this.retrievingByColumn || index < 0
            || index >= this.rowTest.length) {
            return null;
        }
        TestResult result = getPartInsertion(row, column).getResultForTest(this.rowTest[index]);
        // Unwraps nested lists. Take a list of two repeats, each a list of pins, on a pin row with
        // index 2: the first pass takes the last repeat because that list's last entry is itself a
        // list, and the second pass takes entry 2. An empty list or an index out of range yields
        // null and ends the loop.
        while (result instanceof TestResultList list) {
            boolean pins = this.rowPin[index] != null
                && !(list.getLastResult() instanceof TestResultList);
            result = pins ? list.getResult(this.rowPinIndex[index]) : list.getLastResult();
        }
        return result;
    }
}
