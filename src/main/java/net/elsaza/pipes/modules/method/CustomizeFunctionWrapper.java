/*
 * Adapts a Function through a CustomizeFunction. Name, description and help are computed once from
 * the inner function when the wrapper is built. Each declare call is forwarded to customize
 * together with the inner function.
 */
package net.elsaza.pipes.modules.method;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CustomizeFunction;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.PipeException;

public class CustomizeFunctionWrapper implements Function {
    private static final long serialVersionUID = 1L;

    private final Function inner;
    private final CustomizeFunction customize;
    private final String name;
    private final String description;
    private final HelpData help;

    public CustomizeFunctionWrapper(Function inner, CustomizeFunction customize) throws PipeException {
        this.inner = inner;
        this.customize = customize;
        // These are evaluated eagerly, so a customize implementation that throws here makes
        // construction fail.
        this.name = customize.name(inner);
        this.description = customize.description(inner);
        this.help = customize.help(inner);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Object declare(ArgQueue args) throws PipeException {
        return customize.declare(inner, args);
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public HelpData help() {
        return help;
    }
}
