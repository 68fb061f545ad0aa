/*
 * Named event with a millisecond timestamp, such as System.currentTimeMillis().
 */
package braterix.sdk.core.model.event;

public class SdkEvent {
    public String name;
    /** 毫秒 **/
    public long time;
}
