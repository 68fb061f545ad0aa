/*
 * Checked exception holding only a message, delivered through RequestCallback.onFailure.
 */
package cn.jiguang.jmlinksdk.api.exceptions;

public class JMLinkException extends Exception {
    public JMLinkException(String message) {
        super(message);
    }
}
