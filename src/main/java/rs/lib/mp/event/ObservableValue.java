/*
 * Holds one value and dispatches each new value on onChange, but only when setValue actually
 * changes it.
 */
package rs.lib.mp.event;

import lib.android.signal.Signal;

/** A value whose changes are dispatched to onChange. */
public class ObservableValue<T> {
    public final Signal<Object> onChange = new Signal<>();
    private T value;

    public ObservableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        // An equal value, or null over null, dispatches nothing, so listeners see only real
        // changes.
        if (value == null ? this.value == null : value.equals(this.value)) return;
        this.value = value;
        onChange.dispatch(value);
    }

    public void dispose() {
        onChange.removeAll();
    }
}
