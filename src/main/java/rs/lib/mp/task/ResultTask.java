/*
 * A task whose subclasses supply a typed result through getResult().
 */
package rs.lib.mp.task;

public abstract class ResultTask<T> extends Task {
    public abstract T getResult();
}
