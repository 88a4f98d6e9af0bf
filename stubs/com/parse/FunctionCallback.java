// Stands in for the Parse SDK's FunctionCallback: receives a cloud function's result on the main thread.
package com.parse;

public interface FunctionCallback<T> {
    void done(T object, ParseException e);
}
