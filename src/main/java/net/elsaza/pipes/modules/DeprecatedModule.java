/*
 * Registers old function names as DeprecatedAliasFunction entries, each pairing an old name with
 * the name it now maps to. Each call to functions builds a new list of the six aliases.
 */
package net.elsaza.pipes.modules;

import java.util.Arrays;

import net.elsaza.pipes.Function;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.model.DeprecatedAliasFunction;

public class DeprecatedModule implements Module {
    @Override
    public Iterable<Function> functions() {
        return Arrays.asList(
                new DeprecatedAliasFunction("mapcompile", "compile.map"),
                new DeprecatedAliasFunction("hllset", "hll.init"),
                new DeprecatedAliasFunction("hllmerge", "hll.merge"),
                new DeprecatedAliasFunction("hlleval", "hll.eval"),
                new DeprecatedAliasFunction("hllmergeeval", "hll.mergeeval"),
                new DeprecatedAliasFunction("typename", "typeof")
        );
    }
}
