package spry.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import spry.model.tables.FailingResultTableModel;
import spry.util.NewOptionsManager;

/**
 * A table that draws failing result cells dark red while "Highlight Failing Results" is on.
 */
public class SafeJTable extends JTable {
    private static final String HIGHLIGHT = "Highlight Failing Results";
    private static final Color DARK_RED = new Color(139, 0, 0);

    private final PropertyChangeListener highlightListener = event -> repaint();

    public SafeJTable(TableModel model) {
        super(model);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        if (!isCellSelected(row, column)) {
            // The default renderer keeps the last colour it was given, so every other cell is
            // set back to the table's foreground.
            boolean failing = getModel() instanceof FailingResultTableModel model
                && NewOptionsManager.getInstance().optionIsTrue(HIGHLIGHT)
                && model.isFailingResultCell(convertRowIndexToModel(row),
                    convertColumnIndexToModel(column));
            component.setForeground(failing ? DARK_RED : getForeground());
        }
        return component;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        NewOptionsManager.getInstance().addOptionListener(HIGHLIGHT, this.highlightListener);
    }

    @Override
    public void removeNotify() {
        NewOptionsManager.getInstance().removeOptionListener(HIGHLIGHT, this.highlightListener);
        super.removeNotify();
    }
}
