/*
 * Stand-in for Auth0's callback, a Java interface, so that Callback<Void, ...> takes onSuccess(null).
 */
package com.auth0.android.callback;

public interface Callback<T, U extends Exception> {
    void onSuccess(T result);

    void onFailure(U error);
}
