package rs.lib.mp;

/** A task's failure: which step failed (kind) and the other side's own error text (detail), if any. */
public class RsError extends Exception {
    private final String kind;
    private final String detail;

    public RsError(String kind, String message) {
        // The detail is null when it is not given.
        this(kind, message, null);
    }

    public RsError(String kind, String message, String detail) {
        // The message is the exception's own; kind and detail are kept apart from it.
        super(message);
        this.kind = kind;
        this.detail = detail;
    }

    public String kind() {
        return kind;
    }

    public String detail() {
        return detail;
    }
}
