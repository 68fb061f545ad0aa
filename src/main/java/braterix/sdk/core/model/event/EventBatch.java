/*
 * Collects SdkEvent objects in insertion order in a mutable public list.
 */
package braterix.sdk.core.model.event;

import java.util.ArrayList;
import java.util.List;

public class EventBatch {
    public List<SdkEvent> events = new ArrayList<>();

    public void add(SdkEvent event) {
        events.add(event);
    }
}
