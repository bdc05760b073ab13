package net.elsaza.pipes;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * The help entries of a set of functions, in order.
 */
public class HelpCollection implements Iterable<HelpData>, Serializable {
    private static final long serialVersionUID = 1L;
    private final List<HelpData> items;

    public HelpCollection(List<HelpData> items) {
        this.items = items;
    }

    @Override
    public Iterator<HelpData> iterator() {
        return items.iterator();
    }
}
