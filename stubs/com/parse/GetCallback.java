// Stands in for the Parse SDK's GetCallback: receives a fetch's result on the main thread.
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
