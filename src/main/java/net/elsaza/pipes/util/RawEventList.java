/*
 * Presents a RawEvent as a read-only list of string-keyed maps, converting each element on access.
 * A Map whose keys are all Strings is returned as it is. Anything else, such as a number or a map
 * with Integer keys, is wrapped as a one-entry map under "value".
 */
package net.elsaza.pipes.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Map;

import net.elsaza.pipes.RawEvent;

public class RawEventList extends AbstractList<Map<String, Object>> {

    private final RawEvent event;

    public RawEventList(RawEvent event) {
        this.event = event;
    }

    @Override
    public Map<String, Object> get(int index) {
        Preconditions.checkPositionIndex(index, size());
        return rawAsMap(event.get(index));
    }

    private Map<String,Object> rawAsMap(Object o) {
        // An empty map has no non-String keys, so it is returned unwrapped.
        if (o instanceof Map && allStringKeys((Map<?, ?>) o))
            return (Map<String, Object>)o;
        return Collections.singletonMap("value", o);
    }

    private boolean allStringKeys(Map o) {
        for (Object key : o.keySet()) {
            if (!(key instanceof String))
                return false;
        }
        return true;
    }

    @Override
    public int size() {
        return event.size();
    }
}
