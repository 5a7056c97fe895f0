/*
 * Checks when table cells holding a failing test result are drawn in dark red. Each test uses a
 * small stub of three rows: a failing result, a passing one, and a failing one marked invalid. The
 * same rule is then checked through the part-row and multiple-result table models, whose private
 * row mappings are set by reflection. The tests also show that turning the shared "Highlight
 * Failing Results" option on or off repaints only tables that are still attached.
 */
package spry.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.junit.Test;

import spry.model.part.PartInsertion;
import spry.model.tables.FailingResultTableModel;
import spry.model.tables.MultipleTestResultByTestTableModel;
import spry.model.tables.PartTestTableModel;
import spry.model.test.FlyweightResult;
import spry.model.test.ParametricTest;
import spry.model.test.SimpleTestResult;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.ui.util.SafeJTable;
import spry.util.NewOptionsManager;
import spry.util.SimplePartInsertion;

public class FailingResultHighlightTest {
    private static final Color DARK_RED = new Color(139, 0, 0);

    /**
     * Builds a result whose value of 20 lies outside the 0 to 10 limits. The pass flag is
     * `!failed`, and the invalid flag is held in an overriding field so the tests can change it
     * later.
     */
    private static TestResult result(boolean failed, boolean invalid) {
        ParametricTest test = new ParametricTest(1L, "Result");
        test.setLowLimit(0F);
        test.setHighLimit(10F);
        return new SimpleTestResult(test, null, 20F, !failed) {
            private boolean pfInvalid = invalid;

            @Override
            public boolean isTestFailedInvalid() {
                return this.pfInvalid;
            }

            @Override
            public void setTestFailedInvalid(boolean value) {
                this.pfInvalid = value;
            }
        };
    }

    /**
     * Column 0 holds no result. Columns 1 and 2 both hold the row's result, and the row values are
     * the model row numbers, so sorting on column 0 orders rows by model index.
     */
    private static class Results extends AbstractTableModel
        implements FailingResultTableModel {
        final TestResult[] results = {result(true, false), result(false, false),
            result(true, true)};

        public int getRowCount() {
            return results.length;
        }

        public int getColumnCount() {
            return 3;
        }

        public Object getValueAt(int row, int column) {
            return row;
        }

        public TestResult getCellResult(int row, int column) {
            return column == 0 ? null : this.results[row];
        }
    }

    @Test
    public void renderingConvertsCoordinatesAndResetsColors() throws Exception {
        // Swing tables are built and rendered on the event thread, and `invokeAndWait` lets
        // assertion errors reach the test.
        SwingUtilities.invokeAndWait(() -> {
            NewOptionsManager options = NewOptionsManager.getInstance();
            Object previous = options.getOption("Highlight Failing Results");
            try {
                Results model = new Results();
                SafeJTable table = new SafeJTable(model);
                table.setForeground(Color.BLACK);
                table.setSelectionForeground(Color.YELLOW);
                table.setCellSelectionEnabled(true);
                TableRowSorter<Results> sorter = new TableRowSorter<>(model);
                table.setRowSorter(sorter);
                sorter.toggleSortOrder(0);
                // Two toggles give a descending sort, so model row 0 is drawn last and view rows
                // no longer match model rows. For example, `failureRow` becomes 2.
                sorter.toggleSortOrder(0);
                // View column 0 now shows model column 2. View column 1 shows model column 0,
                // which has no result, and view column 2 shows model column 1.
                table.moveColumn(2, 0);
                int failureRow = table.convertRowIndexToView(0);

                options.setOption("Highlight Failing Results", false);
                assertEquals(Color.BLACK, color(table, failureRow, 0));
                options.setOption("Highlight Failing Results", true);
                assertEquals(DARK_RED, color(table, failureRow, 0));
                assertEquals(DARK_RED, color(table, failureRow, 2));
                // View column 1 maps to model column 0, which has no result, so it stays black.
                assertEquals(Color.BLACK, color(table, failureRow, 1));
                assertEquals(Color.BLACK, color(table, table.convertRowIndexToView(1), 0));
                // Model row 2 fails but is invalid, so it is not highlighted.
                assertEquals(Color.BLACK, color(table, table.convertRowIndexToView(2), 0));

                table.changeSelection(failureRow, 0, false, false);
                // Selection colour takes precedence over the failure colour.
                assertEquals(Color.YELLOW, color(table, failureRow, 0));
                table.clearSelection();
                options.setOption("Highlight Failing Results", false);
                // Black again after the option is cleared, so the renderer's colour is reset
                // rather than left at red or yellow.
                assertEquals(Color.BLACK, color(table, failureRow, 0));
                assertEquals(Integer.valueOf(0), model.getValueAt(0, 2));
            } finally {
                options.setOption("Highlight Failing Results", previous);
            }
        });
    }

    private static Color color(SafeJTable table, int row, int column) {
        return table.prepareRenderer(table.getCellRenderer(row, column), row, column).getForeground();
    }

    @Test
    public void partRowsUsePinFailureAndOnlyResultColumns() {
        TestResult parent = result(true, false);
        // Pins share the parent test's 0 to 10 limits, so 5 passes and 20 fails.
        TestResult passingPin = new FlyweightResult(parent, 5F, null);
        TestResult failingPin = new FlyweightResult(parent, 20F, null);
        PartTestTableModel model = new PartTestTableModel() {
            public int getRowCount() {
                return 2;
            }

            public TestResult getRowUnit(int row) {
                return row == 0 ? passingPin : failingPin;
            }
        };

        assertFalse(model.isFailingResultCell(0, 15));
        assertTrue(model.isFailingResultCell(1, 15));
        assertTrue(model.isFailingResultCell(1, 16));
        // Of the 23 columns checked, only 15 and 16 may be flagged.
        for (int column = 0; column < 23; column++) {
            if (column != 15 && column != 16) {
                assertFalse(model.isFailingResultCell(1, column));
            }
        }
        // Marking the parent invalid must also stop the highlighting of its failing pin.
        parent.setTestFailedInvalid(true);
        assertFalse(model.isFailingResultCell(1, 15));
        assertFalse(model.isFailingResultCell(1, 16));
    }

    @Test
    public void multipleResultsMapPinsRepeatsAndMetadata() throws Exception {
        TestResult failure = result(true, false);
        TestResultList pins = new TestResultList();
        // The pin list holds a passing pin at 5 followed by the failure. The repeats list holds a
        // passing result followed by that pin list.
        pins.addResult(new SimpleTestResult(failure.getTest(), null, 5F, true));
        pins.addResult(failure);
        TestResultList repeats = new TestResultList();
        repeats.addResult(result(false, false));
        repeats.addResult(pins);
        PartInsertion part = new SimplePartInsertion() {
            public TestResult getResultForTest(spry.model.Test test) {
                return repeats;
            }
        };
        MultipleTestResultByTestTableModel model = new MultipleTestResultByTestTableModel() {
            public int getColumnCount() {
                return 9;
            }

            public PartInsertion getPartInsertion(int row, int column) {
                return part;
            }
        };
        model.setRetrievingByColumn(true);
        // These private arrays map each row to its test, pin and pin index. Setting them by
        // reflection avoids the model's normal loading.
        setField(model, "rowTest",
            new spry.model.Test[] { failure.getTest(), failure.getTest(), failure.getTest() });
        setField(model, "rowPin", new Integer[] { 10, 20, 30 });
        setField(model, "rowPinIndex", new int[] { 0, 1, 2 });

        for (boolean metadataFirst : new boolean[] { false, true }) {
            setField(model, "nonTestRowsFirst", metadataFirst);
            // With metadata rows first, test rows start at 7. Otherwise they start at 0, and row 3
            // is the first metadata row.
            int firstRow = metadataFirst ? 7 : 0;
            assertFalse(model.isFailingResultCell(firstRow, 7));
            assertTrue(model.isFailingResultCell(firstRow + 1, 7));
            assertTrue(model.isFailingResultCell(firstRow + 1, 8));
            assertFalse(model.isFailingResultCell(firstRow + 2, 7));
            // Column 6 is not a result column, so the same row is not flagged there.
            assertFalse(model.isFailingResultCell(firstRow + 1, 6));
            assertFalse(model.isFailingResultCell(metadataFirst ? 0 : 3, 7));
        }
    }

    /**
     * Writes a private field declared on `MultipleTestResultByTestTableModel` itself, so it works
     * on anonymous subclasses too.
     */
    private static void setField(MultipleTestResultByTestTableModel model, String name,
        Object value) throws Exception {
        Field field = MultipleTestResultByTestTableModel.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(model, value);
    }

    @Test
    public void optionChangesRepaintAttachedTablesAndDetachListener() throws Exception {
        AtomicInteger repaints = new AtomicInteger();
        SafeJTable[] table = new SafeJTable[1];
        NewOptionsManager options = NewOptionsManager.getInstance();
        Object previous = options.getOption("Highlight Failing Results");
        try {
            SwingUtilities.invokeAndWait(() -> {
                table[0] = new SafeJTable(new Results()) {
                    @Override
                    public void repaint() {
                        repaints.incrementAndGet();
                    }
                };
                table[0].addNotify();
                // Zeroes the count after attaching, so only repaints caused by the option change
                // are counted.
                repaints.set(0);
                // Flips the option to the opposite of its saved value, so the change is a real
                // one.
                options.setOption("Highlight Failing Results", !Boolean.TRUE.equals(previous));
            });
            // An empty task queued behind the listener's work, so any repaint it posts has run
            // before the count is read.
            SwingUtilities.invokeAndWait(() -> {
                // Allow the option-listener notification to repaint the table.
            });
            assertTrue(repaints.get() > 0);

            SwingUtilities.invokeAndWait(() -> {
                table[0].removeNotify();
                repaints.set(0);
                options.setOption("Highlight Failing Results", previous);
            });
            SwingUtilities.invokeAndWait(() -> {
                // Allow the detached table to process repaint requests.
            });
            // Zero shows that `removeNotify` detached the table's listener.
            assertEquals(0, repaints.get());
        } finally {
            // Restores the shared option even if an assertion failed inside the event-thread
            // tasks.
            options.setOption("Highlight Failing Results", previous);
        }
    }
}
