// Shows one STDF file's results in two tables with failing results in dark red; see the README.
import java.awt.GridLayout;
import java.io.File;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.tables.MultipleTestResultByTestTableModel;
import spry.model.tables.PartTestTableModel;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.ui.util.SafeJTable;
import spry.util.NewOptionsManager;
import spry.util.StdfLoader;

/**
 * Loads the STDF file named by the first argument and stacks a by-test table of every part over a
 * by-row table of the first part's results.
 */
public class FailingResults {
    public static void main(String[] args) throws Exception {
        // All parsing happens here, before any window is built.
        StdfLoader loader = new StdfLoader(new File(args[0]));
        List<PartInsertion> parts = loader.getParts();
        List<ParametricTest> tests = loader.getTests();
        // SafeJTable reads this option on every paint, so it must be true for the dark red to
        // show.
        NewOptionsManager.getInstance().setOption("Highlight Failing Results", true);

        // Every part, one per column from column 7 on.
        MultipleTestResultByTestTableModel byTest = new MultipleTestResultByTestTableModel() {
            public int getColumnCount() {
                // Seven fixed columns come first. With three parts the table has ten columns, and
                // column 7 shows part 0.
                return 7 + parts.size();
            }

            public PartInsertion getPartInsertion(int row, int column) {
                // Every row of a column gets the same part.
                return parts.get(column - 7);
            }
        };
        // Every pin is null, so each row shows the whole test and the zero pin indexes are never
        // read.
        byTest.setRows(tests.toArray(new Test[0]), new Integer[tests.size()], new int[tests.size()]);
        // Without this the part columns stay empty and getCellResult returns null, so nothing
        // would be highlighted.
        byTest.setRetrievingByColumn(true);

        // The first part's results, one per row.
        List<TestResult> results = tests.stream().map(parts.get(0)::getResultForTest)
            .filter(Objects::nonNull).toList();
        // Tests the first part did not run were filtered out above, so every row has a result.
        PartTestTableModel byPart = new PartTestTableModel() {
            public int getRowCount() {
                return results.size();
            }

            public TestResult getRowUnit(int row) {
                return results.get(row);
            }
        };

        // The models are filled on the main thread, and the Swing components are built on the
        // event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Failing Results: " + args[0]);
            // Two equal rows, with the by-test table above the by-part table.
            frame.setLayout(new GridLayout(2, 1));
            frame.add(new JScrollPane(new SafeJTable(byTest)));
            frame.add(new JScrollPane(new SafeJTable(byPart)));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(1200, 500);
            frame.setVisible(true);
        });
    }
}
