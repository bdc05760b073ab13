package net.elsaza.pipes;

import java.io.Serializable;

/**
 * The module whose source is being compiled; the default one has no name. Functions of a named
 * module are also found under their plain names while compiling inside it.
 */
public class ModuleContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public ModuleContext() {
        this(null);
    }

    public ModuleContext(String name) {
        this.name = name;
    }

    /**
     * The full name of a module's function: prefixName("m", "f") is "m.f", and a pipe keeps its
     * leading @, so prefixName("m", "@p") is "@m.p".
     */
    public static String prefixName(String module, String name) {
        int at = 0;
        while (at < name.length() && name.charAt(at) == '@') at++;
        return name.substring(0, at) + module + "." + name.substring(at);
    }

    public boolean isDefault() {
        return name == null;
    }

    public String getName() {
        return name;
    }
}
