/*
 * Checks the parser with each compiler strategy: expression, pipe, full query, filter, select and
 * module. The check helper parses the text and compares the printed AST, where every operator
 * appears as a dotted call. It then parses that printed form with the expression strategy and
 * requires an equal AST, so every node must print as valid expression syntax. The remaining tests
 * check syntax errors: their line and column, and their messages. A last case shows that module
 * help leaves out a definition that fails to parse.
 */
package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.elsaza.pipes.ast.AstNode;

class ParserTest {
    /** Parses with the strategy, checks the AST's printed form (calls), and that this form parses back equal. */
    private static void check(PipeCompilers.Strategy<?> strategy, String text, String ast) throws PipeException {
        AstNode node = PipeCompilers.get(strategy).parse(text);
        assertEquals(ast, node.toString(), text);
        // Re-parsing must give an equal node, whatever strategy produced the first tree.
        assertEquals(node, PipeCompilers.get(PipeCompilers.STRATEGY_EXPRESSION).parse(node.toString()), ast);
    }

    @Test
    void expressions() throws PipeException {
        PipeCompilers.Strategy<?> e = PipeCompilers.STRATEGY_EXPRESSION;
        // ** binds tighter than unary minus, which binds tighter than *, and * tighter than +.
        check(e, "1 + 2 * -x ** 2", ".add(1, .mul(2, .neg(.pow(x, 2))))");
        // & binds tighter than |, and ?? is the loosest, wrapping the whole condition.
        check(e, "a < b & !c | d ^ e ?? f", ".coalesce(.or(.and(.lt(a, b), .not(c)), .xor(d, e)), f)");
        // The text holds 'it\'s', and it prints with double quotes. |> is looser than ?:, so the
        // conditional is the source of the transform.
        check(e, "c ? 1 : 'it\\'s' |> _ // 2 % 3", ".transform(.iif(c, 1, \"it's\"), .mod(.intdiv(_, 2), 3))");
        // Consecutive indexes merge into one [1, 2], and ^ applies to the whole ->(...) peek
        // rather than to x alone.
        check(e, "^x->y[1][2]->(abs(_)) + `my name` + `_`", ".add(.add(.hat(.peek(x->y[1, 2], abs(_))), `my name`), `_`)");
        // (a,) is a one-item row and () an empty one. "as" becomes namedfield, "by" becomes
        // groupby, and "5 minutes" becomes a period.
        check(e, "(f(x)[0] == (a, b as c by g)) != (a,) + () + 5 minutes",
                ".neq(.eq(.get(f(x), 0), .row(.groupby(g), a, .namedfield(b, \"c\"))), .add(.add(.row(a), .row()), .period(5, \"minutes\")))");
        // A bracketed pipe becomes @sequence, and desc prints as sortfield with true.
        check(e, "x |> [@take 3 | @sort y desc] |> @@0# |> .explode(1, null, true, false)",
                ".transform(.transform(.transform(x, @sequence(@take(3), @sort(.sortfield(y, true)))), @@0#()), .explode(1, null, true, false))");
    }

    @Test
    void pipesAndFilters() throws PipeException {
        // Inside parentheses | is a boolean or; at top level it separates stages. The final stage
        // carries its by-clause and "every item".
        check(PipeCompilers.STRATEGY_PIPE, "@filter (a | b) & c | @top 3, x by g | a, b as n by k every item",
                "@sequence(@filter(.and(.or(a, b), c)), @top(.groupby(g), 3, x), @simple(.toplevel(.groupby(k), a, .namedfield(b, \"n\"))))");
        // ljoin prints as join with true, false, followed by the key names and then the two pipes.
        check(PipeCompilers.STRATEGY_PIPE, "[@take(1) ljoin on host, `a b` @skip 2] | [@seq union @meta x every 5 minutes]",
                "@sequence(@join(true, false, \"host\", \"a b\", @take(1), @skip(2)), @union(@seq(), @meta(.window(.period(5, \"minutes\")), x)))");
        // In the full strategy, the text before the first | is a filter query, with field:value
        // terms, a trailing * and and/or/not.
        check(PipeCompilers.STRATEGY_FULL, "host:web* and not (a or \"b c\") | @take 1",
                ".filter(.f.top(.f.and(.f.ctx(.f.prop(\"host\"), .f.term(.f.literal(\"web\"), .f.star())), .f.not(.f.or(.f.term(.f.literal(\"a\")), .f.term(.f.literal(\"b c\")))))), @take(1))");
        // A query without a filter gets a match-all star term.
        check(PipeCompilers.STRATEGY_FULL, "@take 1", ".filter(.f.top(.f.term(.f.star())), @take(1))");
        // [1 to *} is inclusive below and open above, so the upper bound is null with false.
        check(PipeCompilers.STRATEGY_FILTER, "x~1 n:[1 to *} a->b:?c", ".f.top(.f.and(.f.term(.f.fuzzy(\"x\", 1)), .f.ctx(.f.prop(\"n\"), .f.term(.f.range(1, null, true, false))), .f.ctx(.f.prop(\"a\", \"b\"), .f.term(.f.question(), .f.literal(\"c\")))))");
        check(PipeCompilers.STRATEGY_SELECT, "a, b asc", ".select(a, .sortfield(b, false))");
        check(PipeCompilers.STRATEGY_MODULE, "\"doubles\" twice(x) = x * 2; one() = 1; assert twice(1) == 2",
                ".moduleAssert(.module(.define(\"twice\", \"doubles\", .argmod(.argmod(\"x\")), .mul(x, 2)), .define(\"one\", null, .argmod(), 1)), .eq(twice(1), 2))");
    }

    @Test
    void syntaxErrorsNameLineAndColumn() {
        PipeException e = assertThrows(PipeException.class, () -> PipeCompilers.get(PipeCompilers.STRATEGY_EXPRESSION).parse("1 +\n  * 2"));
        assertEquals(2, e.location().getLine());
        assertEquals(3, e.location().getColumn());
        assertTrue(e.getMessage().contains("'*'"), e.getMessage());
        e = assertThrows(PipeException.class, () -> PipeCompilers.get(PipeCompilers.STRATEGY_FULL).parse("a (b | @take"));
        assertEquals(1, e.location().getLine());
        assertThrows(PipeException.class, () -> PipeCompilers.get(PipeCompilers.STRATEGY_PIPE).compile("a, b every minute"));
        assertThrows(PipeException.class, () -> PipeCompilers.get(PipeCompilers.STRATEGY_PIPE).parse("[a union b join c]"));
    }

    private static String error(PipeCompilers.Strategy<?> strategy, String text) {
        return assertThrows(PipeException.class, () -> PipeCompilers.get(strategy).parse(text)).getMessage();
    }

    @Test
    void lexicalFuzzyAndEmptyErrorsStandAtTheirPlace() throws PipeException {
        assertEquals("Syntax error: unexpected '`' (at line 2, column 3)", error(PipeCompilers.STRATEGY_EXPRESSION, "x +\n  `ab"));
        assertEquals("Syntax error: unexpected '\"' (at line 1, column 3)", error(PipeCompilers.STRATEGY_FULL, "  \"abc | x"));
        // The backslash is the fourth character of the second line, after a space, y and another
        // space.
        assertEquals("Syntax error: unexpected '\\' (at line 2, column 4)", error(PipeCompilers.STRATEGY_FULL, "x\n y \\| @take 1"));
        // "host:web" takes 8 columns and ~ is the 9th, so the q is at column 10.
        assertEquals("Syntax error: A fuzzy count is a number, not 'q' (at line 1, column 10)", error(PipeCompilers.STRATEGY_FULL, "host:web~q | x"));
        // join starts at column 12, after "[a union b ".
        assertEquals("Syntax error: Cannot mix 'union' and 'join' in one bracket (at line 1, column 12)", error(PipeCompilers.STRATEGY_PIPE, "[a union b join c]"));
        assertEquals("Syntax error: unexpected end of text (at line 1, column 1)", error(PipeCompilers.STRATEGY_SELECT, ""));
        List<String> help = new ArrayList<>();
        // b(x) = $ does not parse, so only the documented a and c remain.
        for (HelpData data : PipeCompilers.get(PipeCompilers.STRATEGY_MODULE_HELP).compile("\"one\" a(x) = 1; b(x) = $; \"three\" c(y) = 3"))
            help.add(data.name() + " " + data.description());
        assertEquals(List.of("a one", "c three"), help);
    }
}
