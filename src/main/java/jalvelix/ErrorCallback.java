/*
 * Base for failure callbacks: receives an int code and a message.
 */
package jalvelix;

public interface ErrorCallback {
    void onError(int i, String s);
}
