/*
 * Contract for types that turn a parsed JSON object into T.
 */
package com.ixvovex.kathasggs.data;

public interface JSONDecodable<T> {
    public T decode(Object json);
}
