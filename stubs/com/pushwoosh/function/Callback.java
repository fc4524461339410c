// Stand-in for Pushwoosh's com.pushwoosh.function.Callback (not served by any registry here):
// receives the result of an asynchronous push call.
package com.pushwoosh.function;

public interface Callback<T> {
    void process(Result<T> result);
}
