/*
 * Declares a module named `.module` by gathering the function arguments into a ListModule.
 */
package net.elsaza.pipes.model;

import java.util.Arrays;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.ListModule;
import net.elsaza.pipes.PipeException;

public class ModuleFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        // Arrays.asList wraps the array in a fixed-size list that is backed by the array.
        return new ListModule(Arrays.asList(queue.array(Function.class)));
    }

    @Override
    public String name() {
        return ".module";
    }

    @Override
    public String description() {
        return "<module>";
    }

    @Override
    public HelpData help() {
        return null;
    }
}
