/*
 * A registry of functions by name, layered through parent links: copy() makes an empty child whose
 * lookups fall through to its ancestors. create() resolves a call by trying every candidate under
 * the name, and under each import-prefixed form, first in this layer and then in each parent. It
 * records which candidates accept the arguments, allows exactly one success, and simplifies a
 * constant result. Names starting with "@@" are exclusive: adding one replaces earlier entries,
 * and resolution stops at the first layer where one succeeds.
 */
package net.elsaza.pipes.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CallArgs;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpCollection;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.ModuleContext;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.functions.StringOps;
import net.elsaza.pipes.util.ConstantHelper;
import net.elsaza.pipes.util.Iterables;
import net.elsaza.pipes.util.Levenshtein;

public class FunctionSet implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each name maps to its candidates in insertion order, so one name can hold several overloads
     * that are tried against the same arguments.
     */
    @SuppressWarnings("NonSerializableFieldInSerializableClass")
    private final Map<String, List<Function>> map = new HashMap<>();
    private final FunctionSet parent;

    public FunctionSet() {
        this(null);
    }

    private FunctionSet(FunctionSet parent) {
        this.parent = parent;
    }

    public FunctionSet copy() {
        return new FunctionSet(this);
    }

    /**
     * Flattens the chain into one parentless set by replaying functions from the root down, so
     * later layers' "@@" entries still replace earlier ones. A root set is returned as is.
     */
    public FunctionSet optimize() {
        if (parent == null) return this;
        return innerOptimize();
    }

    private FunctionSet innerOptimize() {
        FunctionSet set = parent != null ? parent.innerOptimize() : new FunctionSet();
        map.entrySet().stream().flatMap(x -> x.getValue().stream()).forEach(set::addFunction);
        return set;
    }

    public void addModule(Module module) {
        for (Function function : module.functions())
            addFunction(function);
    }

    public void addFunction(Function function) {
        List<Function> list = map.computeIfAbsent(function.name(), k -> new ArrayList<>());
        // Clearing before adding means an "@@" name keeps only its latest registration in this
        // layer.
        if (function.name().startsWith("@@")) list.clear();
        list.add(function);
    }

    public Object create(String name, CallArgs args) throws PipeException {
        return create(Collections.emptyList(), name, args);
    }

    public Object create(List<String> imports, String name, CallArgs args) throws PipeException {
        List<String> successes = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        Object result = tryResolve(imports, name, args, successes, failures);
        return checkResult(name, args, result, successes, failures);
    }

    private Object tryResolve(List<String> imports, String name, CallArgs args, List<String> successes, List<String> failures) throws PipeException {
        Object result = null;
        FunctionSet set = this;
        // Plain names are searched in every layer, so overloads from all ancestors compete. "@@"
        // names stop after the first layer with any success, which lets a child override its
        // parents.
        do {
            result = set.tryResolve(result, name, args, successes, failures);
            for (String module : imports)
                result = set.tryResolve(result, ModuleContext.prefixName(module, name), args, successes, failures);
            set = set.parent;
        } while (set != null && (!name.startsWith("@@") || successes.size() == 0));
        return result;
    }

    private Object tryResolve(Object result, String name, CallArgs args, List<String> successes, List<String> failures) throws PipeException {
        Collection<Function> candidates = map.get(name);
        if (candidates == null) return result;
        for (Function function : candidates)
            try {
                // A queue is requested for each candidate, and ensureEmpty turns leftover
                // arguments into a rejection of that candidate.
                ArgQueue queue = args.queue();
                Object ret = function.declare(queue);
                queue.ensureEmpty();
                // If several candidates succeed, result holds the last one, but checkResult then
                // reports the ambiguity.
                result = ret;
                successes.add(function.description());
            } catch (Exception e) {
                // A PipeException that already carries a location is rethrown at once instead of
                // being recorded as one candidate's mismatch.
                if (e instanceof PipeException && ((PipeException) e).location() != null)
                    throw e;
                failures.add(function.description() + ": " + reprException(e));
            }
        return result;
    }

    private Object checkResult(String name, CallArgs args, Object result, List<String> successes, List<String> failures) throws PipeException {
        // With no candidates at all, the error is no-such-function with spelling suggestions drawn
        // from this layer's names. When every candidate failed, the error lists each reason,
        // joined by "- or -".
        if (successes.size() == 0) {
            if (failures.size() == 0) throw noSuchFunction(name);
            throw multipleErrors(name, args, failures);
        } else if (successes.size() > 1) {
            throw callAmbiguity(name, args, successes);
        } else if (ConstantHelper.isConstant(result)) {
            result = ConstantHelper.simplify((Expression) result);
        }
        return result;
    }

    private static String withTypes(String name, CallArgs args) {
        // Describes the call with its argument types, cut to 64 characters with an ellipsis.
        return StringOps.truncate(args.toString(name), 64., "...");
    }

    private static PipeException callAmbiguity(String name, CallArgs args, List<String> list) {
        return new PipeException("Call ambiguity for " + withTypes(name, args) + ". \nFound: " + Iterables.join(", ", list));
    }

    private static PipeException multipleErrors(String name, CallArgs args, List<String> list) {
        return new PipeException("Error in call " + withTypes(name, args) + ", cause(s):\n" + Iterables.join("\n- or -\n", list));
    }

    private PipeException noSuchFunction(String name) {
        return Levenshtein.makeExc(name, map.keySet(), "No such function: '%s'.%s");
    }

    private static String reprException(Exception e) {
        if (e instanceof PipeException) return e.getMessage();
        return "(" + e.getClass().getSimpleName() + ") " + e.getMessage();
    }

    public HelpCollection help() {
        LinkedHashSet<HelpData> list = new LinkedHashSet<>();
        fillHelp(list);
        return new HelpCollection(new ArrayList<>(list));
    }

    /**
     * Parents are filled first, so the LinkedHashSet keeps inherited entries ahead of local ones
     * and drops equal duplicates. Dot-prefixed names and operator docs are left out.
     */
    private void fillHelp(LinkedHashSet<HelpData> list) {
        if (parent != null) parent.fillHelp(list);
        for (List<Function> functions : map.values())
            for (Function value : functions) {
                HelpData helpData = value.help();
                if (helpData == null || startsWith(helpData.name(), ".") || startsWith(helpData.docKey(), "operator-")) continue;
                list.add(helpData);
            }
    }

    private boolean startsWith(String target, String str) {
        return target != null && target.startsWith(str);
    }
}
