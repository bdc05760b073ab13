/*
 * Checks functions and pipes defined by users and by Java classes. SOURCE is compiled with the
 * module strategy into a Module and attached to a compiler with withModule. Expressions are then
 * compiled through that compiler's expression strategy and evaluated against EVENT, with only the
 * top-level Iterable of a result copied into a list. Other tests cover named modules and scoping,
 * module asserts, and help output. The last ones attach Calc through InstanceModule and Answer
 * through ConstructorModule and call them as functions.
 */
package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;
import net.elsaza.pipes.modules.InstanceModule;
import net.elsaza.pipes.modules.constructor.ConstructorModule;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.Type;

class ModulesTest {
    private static final Map<String, Object> EVENT = Map.of("x", 3.0, "name", "bob", "a", Map.of("b", 4.0), "list", List.of(1.0, 2.0));
    /**
     * A quoted string before a definition becomes its documentation. name(params) = body defines a
     * function, and an @ name defines a pipe whose parameters may themselves be pipes. Definitions
     * are separated by semicolons.
     */
    private static final String SOURCE = "\"Doubles x.\" twice(x) = x * 2; quad(x) = twice(twice(x)); "
            + "fact(n) = compile.if(n <= 1, 1, n * fact(n - 1)); sum(p(a, b)) = a + b + p[0]; "
            + "addall(s, k) = s |> _ + k; @big(n) = @filter(x > n); @both(@p, @q) = @sequence(@p, @q)";

    private static Module module(String text) throws PipeException {
        return PipeCompilers.get(PipeCompilers.STRATEGY_MODULE).compile(text);
    }

    private static Object eval(PipeCompiler<?> compiler, String text) throws PipeException {
        Object compiled = compiler.expression().compile(text);
        Object value = ((Scalar<?>) compiled).eval(null, EVENT);
        // Lists.newArrayList copies only the outer level, so nested rows stay as they were
        // returned.
        return value instanceof Iterable ? Lists.newArrayList((Iterable<?>) value) : value;
    }

    private static String error(PipeCompiler<?> compiler, String text) {
        return assertThrows(PipeException.class, () -> eval(compiler, text)).getMessage();
    }

    @Test
    void definitionsBindTheirParametersByName() throws PipeException {
        PipeCompiler<FullPipe> compiler = PipeCompilers.get().withModule(module(SOURCE));
        assertEquals(6.0, eval(compiler, "twice(x)"));
        // x + 1 is 4, and twice applied twice gives 16.
        assertEquals(16.0, eval(compiler, "quad(x + 1)"));
        // compile.if chooses its branch while compiling (see compileFunctionsAndAliases), so the
        // recursion stops at n = 1: 5 * 4 * 3 * 2 * 1 = 120.
        assertEquals(120.0, eval(compiler, "fact(5)"));
        // p(a, b) names the row and its items; a parameter in a nested source is read one scope out.
        assertEquals(40.0, eval(compiler, "sum((10, 20))"));
        // Each item of list gets k = 3 added: 1 + 3 and 2 + 3.
        assertEquals(List.of(4.0, 5.0), eval(compiler, "addall(list, x)"));
        // For each item _, ^list is the whole list, and [0] keeps 1 + _: for _ = 1 that is 2, and
        // for _ = 2 it is 3.
        assertEquals(List.of(2.0, 3.0), eval(compiler, "list |> addall(^list, _)[0]"));
        // The message names the definition with its parameters and gives both counts.
        assertTrue(error(compiler, "twice(1, 2)").contains("twice(x): Expected 1 argument(s) for (x), found 2"));
    }

    @Test
    void definedPipesRunOnEvents() throws PipeException {
        PipeCompiler<FullPipe> compiler = PipeCompilers.get().withModule(module(SOURCE));
        List<Object> rows = new ArrayList<>();
        PipeRuntime runtime = new PipeRuntime();
        // @big(1) passes x > 1, so x = 2 and x = 3; @take(1) keeps only the first; twice turns 2
        // into 4, named y.
        runtime.addOnline(compiler.compile("@both(@big(1), @take(1)) | twice(x) as y"), new Sink.Empty() {
            @Override
            public void onEvent(RowFields fields, RowList list) {
                // Each row is copied out, since only its values are compared.
                for (Row row : list) rows.add(Lists.newArrayList(row));
            }
        });
        runtime.flowMany(Arrays.asList(Map.of("x", 1.0), Map.of("x", 2.0), Map.of("x", 3.0)));
        assertEquals(List.of(List.of(4.0)), rows);
    }

    @Test
    void namedModuleIsFoundByPlainNamesOnlyInside() throws PipeException {
        // Compiling inside ModuleContext "m" puts the definitions under the prefix "m.".
        Module named = PipeCompilers.get(PipeCompilers.STRATEGY_MODULE).insideModule(new ModuleContext("m")).compile(SOURCE);
        PipeCompiler<FullPipe> outside = PipeCompilers.get().withModule(named);
        // The body of m.quad still sees twice, since it compiles inside its module.
        assertEquals(12.0, eval(outside, "m.quad(x)"));
        // Outside the module, only the qualified name resolves.
        assertTrue(error(outside, "twice(x)").contains("No such function: 'twice'"));
        assertEquals(6.0, eval(outside.insideModule(new ModuleContext("m")), "twice(x)"));
    }

    @Test
    void moduleAssertsCheckTheDefinitions() throws PipeException {
        Module checked = module("twice(x) = x * 2; assert twice(2) == 4");
        // A passing assert leaves the definitions in place, with twice listed first.
        assertEquals("twice", checked.functions().iterator().next().name());
        PipeException e = assertThrows(PipeException.class, () -> module("twice(x) = x * 2; assert twice(2) == 5; assert twice(1) == 3; assert true"));
        // The first failure is reported with its compiled form, 4 against 5. The second failing
        // assert is counted as "1 more", while assert true passes.
        assertTrue(e.getMessage().startsWith("Assertion failed: .eq(4, 5) (1 more)"), e.getMessage());
        // Column 35 is the == of the first failing assert: "twice(x) = x * 2; assert " takes 25
        // characters, and twice(2) plus a space takes 9 more.
        assertEquals(35, e.location().getColumn());
    }

    @Test
    void moduleHelpSkipsBrokenDefinitions() throws PipeException {
        List<String> help = new ArrayList<>();
        // The broken definition does not parse, yet the definitions around it, including the
        // documented pipe, still appear.
        for (HelpData data : PipeCompilers.get().moduleHelp().compile(SOURCE + "; broken(x) = x +* 2; \"Some @x.\" @y() = @take(1)"))
            help.add(data.type() + " " + data.usage() + " " + data.description());
        // Undocumented definitions have a null description, printed here as "null".
        assertEquals(List.of("function twice(x) Doubles x.", "function quad(x) null", "function fact(n) null",
                "function sum(p(a, b)) null", "function addall(s, k) null", "pipe @big(n) null",
                "pipe @both(@p, @q) null", "pipe @y() Some @x."), help);
    }

    @Test
    void helpListsFunctionsWithTheirDocumentation() throws PipeException {
        List<HelpData> help = Lists.newArrayList(PipeCompilers.get().withModule(module(SOURCE)).help());
        assertTrue(help.contains(new HelpData("aggregation", "min", "min(fn)", "Returns the smallest value of fn in set.", null, "aggregation-min", null, null)));
        assertTrue(help.contains(new HelpData("pipe", "@makeunion", "@makeunion(pipe, ...)", "Unites the output of the pipes.", null, "pipe-makeunion", null, null)));
        assertTrue(help.contains(new HelpData("function", "twice", "twice(x)", "Doubles x.", null, null, null, null)));
        assertTrue(help.stream().anyMatch(h -> "hllset".equals(h.name()) && "$deprecated".equals(h.since())));
        // Overloads share one entry; reserved names and operators are left out.
        assertEquals(1, help.stream().filter(h -> "range".equals(h.name())).count());
        assertFalse(help.stream().anyMatch(h -> h.name().startsWith(".") || h.docKey() != null && h.docKey().startsWith("operator-")));
        // Every entry of the library has a usage and a description.
        assertFalse(Lists.newArrayList(PipeCompilers.get().help()).stream().anyMatch(h -> h.usage() == null || h.usage().contains("null") || h.description() == null));
    }

    @Test
    void compileFunctionsAndAliases() throws PipeException {
        PipeCompiler<FullPipe> compiler = PipeCompilers.get();
        // @@0# and @@1# are replaced by the arguments, giving x + 10, which is 13.
        assertEquals(13.0, eval(compiler, "compile('@@0# + @@1#', x, 10)"));
        // Only the chosen branch is compiled, so the unknown function in the other branch raises
        // no error.
        assertEquals("no", eval(compiler, "compile.if(false, nosuch(), 'no')"));
        // The condition must be known while compiling, and x > 0 depends on the event.
        assertTrue(error(compiler, "compile.if(x > 0, 1, 2)").contains("must be CONSTANT instead of SCALAR"));
        // The template is compiled once per extra argument: 1 * 2 and 3 * 2.
        assertEquals(List.of(2.0, 6.0), eval(compiler, "compile.map('@@0# * 2', 1, x)"));
        assertEquals(List.of(6.0), eval(compiler, "mapcompile('@@0# + 1', 5)"));
        assertEquals(3.0, eval(compiler, "property('x')"));
        assertEquals(4.0, eval(compiler, "property(a, 'b')"));
        // Index 1 of list is 2.0.
        assertEquals(2.0, eval(compiler, "property('list', true, 1)"));
        // The printed name drops the spaces of the source text.
        assertEquals("(x+1)", eval(compiler, "nameof(x + 1)"));
        assertEquals("number", eval(compiler, "typename(1)"));
    }

    /** Its methods become functions named "my." + method name. */
    public static class Calc implements CustomizeFunction {
        private static final long serialVersionUID = 1L;
        /**
         * plus adds this to its argument, so with base 10, my.plus(x) gives 3 + 10.
         */
        private final double base;

        public Calc(double base) {
            this.base = base;
        }

        @Export
        public Double plus(Double x) {
            return x + base;
        }

        /**
         * Both names are exported, and name() prefixes each one. With no arguments the stream is
         * empty and the sum is 0.
         */
        @Export({"sum", "total"})
        public Double sum(Double... xs) {
            return Arrays.stream(xs).mapToDouble(Double::doubleValue).sum();
        }

        /** Takes its arguments in rounds of a number and a string. */
        @Export
        public Double pairs(@TypeParam({"a", "b"}) @Typed({"number", "string"}) Object... xs) {
            // Counts the raw arguments: my.pairs(x, 'a') gives 2.
            return (double) xs.length;
        }

        @Override
        public String name(Function original) {
            // Every exported method gets this prefix, so a bare plus(x) finds no function.
            return "my." + original.name();
        }
    }

    /**
     * The annotation gives the default name; ConstructorModule("other", ...) registers the same
     * class under another name.
     */
    @Export("answer")
    public static class Answer implements Scalar<Double> {
        private static final long serialVersionUID = 1L;
        private final Scalar<Double> plus;

        public Answer(ArgQueue queue) throws PipeException {
            // A missing argument leaves plus null; a second argument is rejected as unexpected.
            plus = queue.scalar(Type.NUMBER).getOptional();
        }

        @Override
        public Double eval(Scope scope, Object event) {
            // answer(x) gives 42 + 3 = 45, and other(1) gives 43.
            return plus == null ? 42.0 : 42.0 + plus.eval(scope, event);
        }

        @Override
        public Type<Double> type() {
            return Type.NUMBER;
        }
    }

    @Test
    void javaMethodsAndClassesAsFunctions() throws PipeException {
        PipeCompiler<FullPipe> compiler = PipeCompilers.get().withModule(new InstanceModule(new Calc(10)))
                .withModule(new ConstructorModule(Answer.class)).withModule(new ConstructorModule("other", Answer.class));
        assertEquals(13.0, eval(compiler, "my.plus(x)"));
        assertEquals(6.0, eval(compiler, "my.total(1, 2, x)"));
        assertEquals(0.0, eval(compiler, "my.sum()"));
        assertEquals(2.0, eval(compiler, "my.pairs(x, 'a')"));
        assertTrue(error(compiler, "plus(x)").contains("No such function: 'plus'"));
        assertEquals(45.0, eval(compiler, "answer(x)"));
        assertEquals(43.0, eval(compiler, "other(1)"));
        assertTrue(error(compiler, "answer(1, 2)").contains("Unexpected parameter #2 <2>"));
        // Calc, which has neither Answer's ArgQueue constructor nor its Scalar interface, is
        // rejected by ConstructorModule.
        assertThrows(PipeException.class, () -> new ConstructorModule(Calc.class));
    }
}
