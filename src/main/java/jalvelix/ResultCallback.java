/*
 * Callback delivering one typed result, or an error via onError.
 */
package jalvelix;

public interface ResultCallback<T> extends ErrorCallback {
    void onResult(T item);
}
