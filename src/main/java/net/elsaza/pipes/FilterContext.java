package net.elsaza.pipes;

import java.io.Serializable;
import java.util.List;

/**
 * The properties that filter terms apply to; top is true for the outermost filter, over the
 * default properties.
 */
public class FilterContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean top;
    private final List<PropertyGroup> properties;

    public FilterContext(boolean top, List<PropertyGroup> properties) {
        this.top = top;
        this.properties = properties;
    }

    public boolean top() {
        return top;
    }

    public List<PropertyGroup> properties() {
        return properties;
    }
}
