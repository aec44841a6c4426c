/*
 * Immutable filter outcome, built only through the two factories because the constructor is
 * private.
 */
package com.talbevan.olachat.paper.api.filter;

public class FilterResult {
    private final boolean cancelled;
    private final String message;
    private final String cancelReason;

    private FilterResult(boolean cancelled, String message, String cancelReason) {
        this.cancelled = cancelled;
        this.message = message;
        this.cancelReason = cancelReason;
    }

    public static FilterResult allowed(String message) { return new FilterResult(false, message, null); }
    /**
     * A cancelled result has a null message, so callers check isCancelled before getMessage. The
     * reason may also be null.
     */
    public static FilterResult cancelled(String reason) { return new FilterResult(true, null, reason); }

    public boolean isCancelled() { return cancelled; }
    public String getMessage() { return message; }
    public String getCancelReason() { return cancelReason; }
}
