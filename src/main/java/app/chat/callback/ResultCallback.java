/*
 * Callback contract reporting either a success value of type T or an error of type U.
 */
package app.chat.callback;

public interface ResultCallback<T, U> {
    void onSuccess(T success);

    void onError(U error);
}
