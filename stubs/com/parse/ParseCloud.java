// Stands in for the Parse SDK's ParseCloud: runs the cloud functions of the in-memory LocalServer.
package com.parse;

import java.util.Map;

public class ParseCloud {
    @SuppressWarnings("unchecked")
    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        return (T) LocalServer.run(name, params);
    }

    public static <T> void callFunctionInBackground(final String name, final Map<String, ?> params, final FunctionCallback<T> callback) {
        // The function runs synchronously on the calling thread and only the callback is deferred,
        // unlike the SDK, which runs it in the background.
        Object result = null;
        ParseException error = null;
        try {
            result = LocalServer.run(name, params);
        } catch (ParseException e) {
            error = e;
        }
        final Object r = result;
        final ParseException err = error;
        LocalServer.post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                callback.done((T) r, err);
            }
        });
    }
}
