// Stand-in for Pushwoosh's com.pushwoosh.function.Result (not served by any registry here): the
// outcome of a push call.
package com.pushwoosh.function;

/**
 * Only a success flag here. The real result also carries data or an exception.
 */
public class Result<T> {
    private final boolean success;

    public Result(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
