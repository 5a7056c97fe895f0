package spry.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The program's shared options, in memory. Listeners of an option hear of it only when its value
 * changes; setting null restores an option that was never set.
 */
public class NewOptionsManager {
    private static final NewOptionsManager INSTANCE = new NewOptionsManager();

    private final Map<String, Object> options = new HashMap<>();
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    public static NewOptionsManager getInstance() {
        return INSTANCE;
    }

    public Object getOption(String name) {
        return this.options.get(name);
    }

    public void setOption(String name, Object value) {
        Object previous = value == null ? this.options.remove(name) : this.options.put(name, value);
        if (!Objects.equals(previous, value)) {
            this.listeners.firePropertyChange(name, previous, value);
        }
    }

    public boolean optionIsTrue(String name) {
        return Boolean.TRUE.equals(getOption(name));
    }

    public void addOptionListener(String name, PropertyChangeListener listener) {
        this.listeners.addPropertyChangeListener(name, listener);
    }

    public void removeOptionListener(String name, PropertyChangeListener listener) {
        this.listeners.removePropertyChangeListener(name, listener);
    }
}
