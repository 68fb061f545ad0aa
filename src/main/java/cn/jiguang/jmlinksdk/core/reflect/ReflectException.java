/*
 * Unchecked wrapper carrying another exception as its cause.
 */
package cn.jiguang.jmlinksdk.core.reflect;

public class ReflectException extends RuntimeException {
    public ReflectException(Throwable cause) {
        super(cause);
    }
}
