/*
 * Checks the expression language's built-in functions by compiling one expression at a time and
 * evaluating it against the fixed EVENT map. The compile helper uses the expression strategy. The
 * eval helper casts the result to Scalar and evaluates it with a null scope. The list helper then
 * turns any Iterable result, at every depth, into an ArrayList so it can be compared with List.of.
 * The error helper expects a PipeException and returns its message, so failures are checked by
 * substring. Numbers in events and results are doubles throughout, even where the text writes
 * integers.
 */
package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FunctionsTest {
    /**
     * Every test reads these same values: x is 3.0, s mixes letter runs and digit runs for the
     * regex cases, a is a nested map and list holds 7.0 and 8.0.
     */
    private static final Map<String, Object> EVENT = Map.of("x", 3.0, "name", "web", "s", "ab12cd345",
            "a", Map.of("b", 4.0), "list", Arrays.asList(7.0, 8.0));

    private static Object compile(String text) throws PipeException {
        return PipeCompilers.get(PipeCompilers.STRATEGY_EXPRESSION).compile(text);
    }

    /** The value on EVENT, with sequences and rows read into lists. */
    static Object eval(String text) throws PipeException {
        // The cast throws ClassCastException if the compiled form is not a Scalar, and no scope is
        // passed, so nothing outside EVENT is in reach.
        return list(((Scalar<?>) compile(text)).eval(null, EVENT));
    }

    static Object list(Object value) {
        // Null, strings, numbers and maps are not Iterable, so they come back unchanged; a map
        // result is therefore compared directly with Map.of.
        if (!(value instanceof Iterable)) return value;
        List<Object> list = new ArrayList<>();
        // The recursion converts items too, so a sequence of rows becomes a list of lists.
        for (Object item : (Iterable<?>) value) list.add(list(item));
        return list;
    }

    static String error(String text) {
        // assertThrows fails the test if eval returns normally or throws another exception type.
        return assertThrows(PipeException.class, () -> eval(text)).getMessage();
    }

    @Test
    void numbersBooleansAndOperators() throws PipeException {
        assertEquals("1.2M", eval("displaynumber(1234567)"));
        assertEquals("1.234,5", eval("format(1234.5, '#,##0.0', 'de')"));
        assertEquals(1234.5, eval("parse('1.234,5', '#,##0.0', 'de')"));
        assertEquals("1.50 KB", eval("bytes(1536)"));
        assertEquals(3.14, eval("round(3.14159, 2)"));
        // Integer division floors rather than truncates: -7 / 2 is -3.5, which floors to -4.
        assertEquals(-4.0, eval("-7 // 2"));
        // !null is true, and x >= 3 is true, which XOR false keeps true; the AND of the two is
        // true.
        assertEquals(true, eval("!null & (x >= 3 ^ false)"));
        assertEquals(-1.0, eval("compare(1, 2)"));
        // The null argument is skipped, so the largest of 3, 7 and 9 wins.
        assertEquals(9.0, eval("max(3, 7, null, 9)"));
        assertEquals("a", eval("min('b', 'a')"));
        assertEquals(true, eval("isin(name, 'db', 'web')"));
        // A null condition chooses the else branch.
        assertEquals(2.0, eval("iif(null, 1, 2)"));
        assertEquals("3", eval("cast(x, 'string')"));
        assertEquals(12.0, eval("number('12')"));
        assertEquals(3.0, eval("const(1 + 2)"));
        assertEquals(3.0, eval("keep(x, 5)"));
        assertEquals("a->b", eval("nameof(a->b)"));
        assertEquals(8.0, eval("list[1]"));
        assertEquals(4.0, eval("get(newmap('a', a), 'a', 'b')"));
        assertEquals(List.of(3.0, "web"), eval("(x, name)"));
        // Inside the parentheses _ is bound to x, so 3 * 2 gives 6.
        assertEquals(6.0, eval("x->(_ * 2)"));
        // ^x reads x from the enclosing context while _ walks the list: 7 + 3 and 8 + 3.
        assertEquals(List.of(10.0, 11.0), eval("list |> _ + ^x"));
        assertTrue(error("abs('x')").contains("must be 'number' instead of 'string'"));
        assertTrue(error("format(1, '0', 'zz')").contains("Invalid locale: zz"));
        // At top level there is no enclosing context, so ^ fails.
        assertTrue(error("^x").contains("Unable to find parent context"));
    }

    @Test
    void compiledFormsPrintAsTheyParse() throws PipeException {
        // Each text must print back exactly as written, including double-quoted strings and the
        // spacing after commas.
        for (String text : new String[] {"keep(x, 0)", "cast(x, \"seq(number)\")", "(sys.uptime()>0)",
                "slice(range(0, 10, 1), 0, 3, 1)", "enumerate(range(0, 3, 1), 1)", "zip((1, 2), (\"a\", \"b\"))",
                "repeat((1, 2), 2)", "find(s, \"[0-9]+\", \"d\")"})
            assertEquals(text, compile(text).toString());
        // skip is rewritten as slice, and range(10) prints in its full three-argument form, with
        // start 0 and step 1.
        assertEquals("slice(range(0, 10, 1), 2, null, 1)", compile("skip(range(10), 2)").toString());
        // With constant arguments the except is computed while compiling, leaving only the row (1,
        // 3).
        assertEquals("(1, 3)", compile("except((1, 2, 3), (2,))").toString());
    }

    @Test
    void regexStringsAndObjects() throws PipeException {
        String pattern = "'(?<l>[a-z]+)(?<d>[0-9]+)'";
        // regex returns the first match's named groups as a row, here "ab" and "12".
        assertEquals(List.of("ab", "12"), eval("regex(s, " + pattern + ")"));
        assertEquals("12", eval("regex(s, " + pattern + ")->d"));
        // regexall yields one row per match, and ->d picks the digit group of each.
        assertEquals(List.of("12", "345"), eval("regexall(s, " + pattern + ") |> _->d"));
        // "web" has no digits, so there is no match and the result is null, not an empty row.
        assertNull(eval("regex(name, " + pattern + ")"));
        // The first match of the pattern is "b1"; group 2 of it is "1".
        assertEquals("1", eval("find(s, '([a-z])([0-9])', 2)"));
        // The l group of each match gives "ab" and "cd", and [1] picks the second.
        assertEquals("cd", eval("findall(s, " + pattern + ", 'l')[1]"));
        assertEquals(List.of("12", "345"), eval("findall(s, '[0-9]+')"));
        assertEquals(true, eval("matches(s, '[a-z0-9]+')"));
        // matches needs the whole string to fit, so the digits in s make '[a-z]+' fail.
        assertEquals(false, eval("matches(s, '[a-z]+')"));
        assertEquals("ab<12>cd<345>", eval("sub(s, '(?<d>[0-9]+)', '<${d}>')"));
        // The limit 2 stops splitting after the first comma.
        assertEquals(List.of("a", "b,c"), eval("split('a,b,c', ',', 2)"));
        assertNull(eval("split(null, ',')"));
        assertTrue(error("find(s, 'x(')").contains("Unclosed group"));
        assertEquals("{\"b\":4.0}", eval("json(a)"));
        assertEquals("java.lang.Double", eval("class(x)"));
        assertNull(eval("class(null)"));
        assertEquals(1.0, eval("decode(name, 'web', 1, 'db', 2)"));
        assertEquals("b", eval("select(1, 'a', 'b')"));
        assertEquals(2.0, eval("len(list)"));
        // A string is never equal to a number, so x != '3' holds.
        assertEquals(true, eval("x == 3 & x != '3'"));
    }

    @Test
    void datesAndPeriods() throws PipeException {
        // One hour is 3,600,000 ms added to the epoch.
        assertEquals(3600000.0, eval("dateadd(0, 1 hour)"));
        assertEquals(-86400000.0, eval("datesub(0, period(1, 'days'))"));
        // 1700000000000 / 86400000 is 19675.9 days, and floor to 19675 days gives 1699920000000,
        // midnight UTC.
        assertEquals(1699920000000.0, eval("datefloor(1700000000000, cron('0 0 * * *', 'UTC'))"));
        // Midnight in that zone is 03:00 UTC, so the UTC midnight plus 10,800,000 ms.
        assertEquals(1699930800000.0, eval("datefloor(1700000000000, period(1, 'days', 'America/Sao_Paulo'))"));
        assertEquals("1970-01-01 01:00", eval("dateformat(3600000, 'yyyy-MM-dd HH:mm', 'UTC')"));
        assertEquals(86400000.0, eval("dateparse('1970-01-02 00:00', 'yyyy-MM-dd HH:mm', 'UTC')"));
        // A text that does not fit the pattern yields null rather than an error.
        assertNull(eval("dateparse('bad', 'yyyy-MM-dd HH:mm', 'UTC')"));
        // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1; the second argument keeps only the
        // two largest units.
        assertEquals("1d 1h 1m 1s 1ms", eval("milliseconds(90061001)"));
        assertEquals("1d 1h", eval("milliseconds(90061001, 2)"));
        assertEquals("3 days", eval("period(x, 'days')").toString());
        assertNull(eval("dateadd(null, 1 hour)"));
        assertTrue(error("period(1, 'fortnights')").contains("Invalid period unit: fortnights"));
        assertTrue(error("cron('bad')").contains("Cron pattern must have 5 fields"));
    }

    @Test
    void mapsAndRows() throws PipeException {
        assertEquals(Map.of("a", 1.0, "b", 2.0), eval("newmap('a', 1, 'b', 2)"));
        // tomap names the entries after the row's fields, and + merges the two maps.
        assertEquals(Map.of("x", 3.0, "name", "web", "c", 2.0), eval("tomap((x, name)) + newmap('c', 2)"));
        // A key mapped to null still counts as present.
        assertEquals(true, eval("containskey(newmap('k', null), 'k')"));
        assertEquals(true, eval("containskey(cast(a, 'map'), 'b')"));
        assertEquals(2.0, eval("mapnames(range(3), string(_))->`2`"));
        // A map iterates as key-value rows; the next case shows that a sequence iterates as
        // index-value rows.
        assertEquals(List.of(List.of("b", 4.0)), eval("itermap(a)"));
        assertEquals(List.of(List.of(0.0, 7.0), List.of(1.0, 8.0)), eval("itermap(list)"));
        // Each index reads the current value, not what the indexes before it reached.
        assertEquals(8.0, eval("_['list'][x - 2]"));
        assertTrue(error("tomap(x)").contains("must have fields"));
        // newmap takes key-value pairs, so three arguments leave the fourth missing.
        assertTrue(error("newmap('a', 1, 'b')").contains("Expected parameter #4"));
    }

    @Test
    void sequences() throws PipeException {
        // The end is excluded, so 1.0 is not produced.
        assertEquals(List.of(0.0, 0.5), eval("range(0, 1, 0.5)"));
        // The powers of 3 below 10; the next, 27, passes the end.
        assertEquals(List.of(1.0, 3.0, 9.0), eval("exprange(10, 3)"));
        assertEquals(List.of(List.of(1.0, 7.0), List.of(2.0, 8.0)), eval("enumerate(list, 1)"));
        // zip stops at the shorter input, so range(3) contributes only 0 and 1.
        assertEquals(List.of(List.of(0.0, 7.0), List.of(1.0, 8.0)), eval("zip(range(3), list)"));
        // The step returns a row of the value to emit and the next seed: 1, 2, 4, and so on, cut
        // by take.
        assertEquals(List.of(1.0, 2.0, 4.0), eval("take(unfold(1, (_, _ * 2)), 3)"));
        // Each match emits group c and goes on with rest; on the empty rest the regex gives null,
        // which ends the sequence.
        assertEquals(List.of("a1", "b2"), eval("unfold('a1b2', regex(_, '(?<c>[a-z][0-9])(?<rest>.*)'))"));
        assertEquals(List.of(7.0, 8.0, 7.0, 8.0), eval("repeat(list, 2)"));
        assertEquals(List.of(8.0), eval("except(list, (7,))"));
        assertEquals(List.of(3.0, 4.0), eval("retain(range(10), range(3, 5))"));
        assertEquals(List.of(2.0, 3.0), eval("skip((1, 2, 3), 1)"));
        assertEquals(List.of(2.0, 4.0), eval("slice(range(10), 2, 6, 2)"));
        assertEquals(1.0, eval("indexof(list, 8)"));
        assertEquals(true, eval("contains(list, 7)"));
        assertEquals(5.0, eval("len(range(5))"));
        // Without a limit, the queue keeps its length, so the oldest item 7.0 drops out.
        assertEquals(List.of(8.0, 9.0), eval("qpush(list, 9)"));
        // With a limit of 5, three items fit, so nothing drops out.
        assertEquals(List.of(7.0, 8.0, 9.0), eval("qpush(list, 9, 5)"));
        // A zero step gives an empty sequence rather than looping forever.
        assertEquals(List.of(), eval("range(0, 5, 0)"));
        assertNull(eval("repeat(list, -1)"));
        // The step must return a row; the map a is rejected when compiling.
        assertTrue(error("unfold(1, a)").contains("Invalid return type: object"));
    }

    @Test
    void aNullBranchEndsAnUnfold() throws PipeException {
        // 32 emits and passes on 64, which fails _ < 50, so the null branch stops it before 64 is
        // emitted.
        assertEquals(List.of(1.0, 2.0, 4.0, 8.0, 16.0, 32.0), eval("unfold(1, _ < 50 ? (_, _ * 2) : null)"));
    }

    @Test
    void metadataAndSystemFacts() throws PipeException {
        assertEquals("object", ((Map<?, ?>) eval("metadata()")).get("type"));
        // The system values depend on the host, so only signs and lower bounds are checked.
        assertEquals(true, eval("sys.timestamp() > 0 & sys.uptime() > 0 & sys.heap()->used > 0 & sys.cpu()->cores >= 1"));
        assertEquals(true, eval("len(sys.properties()) > 0 & len(sys.threadlist()) > 0 & sys.fds()->open >= 0"));
        assertEquals(true, eval("sys.memory()->total > 0 & len(sys.disks()) >= 0 & sys.threads()->total > 0"));
        assertEquals(List.of("major", "minor", "patch", "release"), eval("itermap(sys.version()) |> _->key"));
        assertTrue(eval("sys.hostname()") instanceof String);
    }
}
