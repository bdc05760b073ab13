/*
 * Checks the stateless pipe stages by compiling a query, running it over parsed JSON events, and
 * comparing the printed batches the sink receives. The run helper owns the whole runtime
 * lifecycle: register the query with a sink, flow all events as one batch, destroy the runtime,
 * then print what was gathered. The meta helper only compiles, so window and metadata checks never
 * run events. Bad queries are expected to fail with a PipeException whose message holds a known
 * phrase.
 */
package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import net.elsaza.pipes.util.SinkAsMap;

class StatelessPipesTest {
    private static final String[] EVENTS = {"{'x':1,'g':'a','l':[1,2]}", "{'x':2,'g':'b','l':[3]}", "{'x':3,'g':'a','l':[4,5,6]}"};

    /** Runs the query on the events, flowed as one batch, and gives the batches that come out. */
    private static String run(String query, String... events) throws PipeException {
        // Each batch the sink receives is copied into its own list, so the result keeps one inner
        // list per batch delivered.
        List<Object> batches = new ArrayList<>();
        PipeRuntime runtime = new PipeRuntime();
        runtime.addOnline(query, new SinkAsMap() {
            @Override
            public void onMaps(List<Map<String, Object>> maps) {
                batches.add(new ArrayList<>(maps));
            }
        });
        List<Object> list = new ArrayList<>();
        // With no events given, the three shared EVENTS are used; Gson turns JSON numbers into
        // doubles, which is why expected values print as 1.0.
        for (String event : events.length > 0 ? events : EVENTS)
            list.add(new Gson().fromJson(event, Object.class));
        runtime.flowMany(list);
        runtime.destroy();
        // The assertions compare this printed form, so key order and number formatting are part of
        // what is tested.
        return batches.toString();
    }

    private static Map<String, Object> meta(String query) throws PipeException {
        return new PipeRuntime().newCompiler().compile(query).metadata().simple();
    }

    @Test
    void everyItemGivesOneRowPerEvent() throws PipeException {
        assertEquals("[[{x=1.0, y=2.0}, {x=2.0, y=4.0}, {x=3.0, y=6.0}]]", run("| x, x * 2 as y"));
        assertEquals("[[{g=a, x=1.0}, {g=b, x=2.0}, {g=a, x=3.0}]]", run("| x by g every item"));
        // a constant keeps its name
        assertEquals("[[{q=1.0, r=hi}, {q=1.0, r=hi}, {q=1.0, r=hi}]]", run("| 1 as q, 'hi' as r"));
        // The compiled query prints with a leading "* " and the default window "every item".
        assertEquals("* | 1 as q every item", new PipeRuntime().newCompiler().compile("| 1 as q").toString());
    }

    @Test
    void filterTakeSkipSlice() throws PipeException {
        assertEquals("[[{x=2.0}, {x=3.0}]]", run("@filter x > 1 | x"));
        assertEquals("[[{x=1.0}, {x=2.0}]]", run("@take 2 | x"));
        // Grouping by g keeps the first event of each group: a gives x=1, and b gives x=2.
        assertEquals("[[{x=1.0}, {x=2.0}]]", run("@take 1 by g | x"));
        // Only the second event of group a (x=3) remains after dropping the first event of each
        // group.
        assertEquals("[[{x=3.0}]]", run("@skip 1 by g | x"));
        // With start 0, end 3 and step 2, indices 0 and 2 remain, giving x=1 and x=3.
        assertEquals("[[{x=1.0}, {x=3.0}]]", run("@slice 0, 3, 2 | x"));
        assertEquals("[[{x=2.0}]]", run("@slice 1, 2 | x"));
        assertEquals("[[{x=1.0}]]", run("@takewhile x < 2 | x"));
        assertEquals("[[{x=2.0}, {x=3.0}]]", run("@skipwhile x < 2 | x"));
        // Skipping stops at the first event that fails the test (x=2), and everything after it
        // passes, including x=3.
        assertEquals("[[{x=2.0}, {x=3.0}]]", run("@skipwhile x != 2 | x"));
    }

    @Test
    void sortAndTop() throws PipeException {
        // b comes first, then the two a events are ordered by x descending: 3 before 1.
        assertEquals("[[{x=2.0}, {x=3.0}, {x=1.0}]]", run("@sort g desc, x desc | x"));
        // Keeping the largest x per group gives 3 for a and 2 for b.
        assertEquals("[[{x=3.0}, {x=2.0}]]", run("@top 1, x desc by g | x"));
    }

    @Test
    void setForYieldChainZip() throws PipeException {
        assertEquals("[[{x=1.0, y=2.0}, {x=2.0, y=3.0}, {x=3.0, y=4.0}]]", run("| x | @set x + 1 as y"));
        // One row is made per element of l; only the third event's elements 4, 5 and 6 pass, each
        // carrying that event's x=3.
        assertEquals("[[{v=4.0, x=3.0}, {v=5.0, x=3.0}, {v=6.0, x=3.0}]]", run("@for l as v, x | @filter v > 3 | v, x"));
        assertEquals("[[{value=1.0}, {value=2.0}, {value=3.0}]]", run("@yield x"));
        assertEquals("[[{value=1.0}, {value=2.0}, {value=3.0}, {value=4.0}]]", run("@chain l | @take 4"));
        // Zipping stops at the shortest list: the second event's l has one element, so there is
        // one row, [1,3,4].
        assertEquals("[[{value=[1.0, 3.0, 4.0]}]]", run("@zip l"));
        assertEquals("[[{value=[1.0, 3.0]}, {value=[2.0, 4.0]}]]", run("@zip", "[1,2]", "[3,4,5]"));
    }

    @Test
    void aValueThatIsNoSequenceGivesNoRows() throws PipeException {
        assertEquals("[[{value=1.0}, {value=2.0}]]", run("@chain h", "{'h':'abc'}", "{'h':[1,2]}"));
        assertEquals("[[{x=1.0}, {x=2.0}]]", run("@for x | x", "{'x':5}", "{'x':[1,2]}"));
        // The event whose h is 3 gives no rows; the rows that do appear also carry timestamp,
        // which is null because the events have none.
        assertEquals("[[{timestamp=null, v=1.0, s=abc}, {timestamp=null, v=2.0, s=abc}]]", run("@for h as v, s", "{'h':[1,2],'s':'abc'}", "{'h':3,'s':'d'}"));
    }

    @Test
    void seqUnbatchAndPassingPipes() throws PipeException {
        assertEquals("[[{value=(1,)}, {value=(2,)}, {value=(3,)}]]", run("| x | @seq"));
        // Each event arrives in its own batch, and the result shows @take 1 letting one row
        // through in each of the three.
        assertEquals("[[{x=1.0}], [{x=2.0}], [{x=3.0}]]", run("@unbatch | @take 1 | x"));
        assertEquals("[[{x=1.0}]]", run("@meta 1 as q | @unsafe | @empty | @take 1 | x"));
        assertEquals("{type=object, safe=false, weight=0.0, output=[{type=item}], window=every 5 minutes, q=1.0}",
                meta("@meta 1 as q every 5 minutes").toString());
        assertEquals("every 1 hour, every 5 minutes", meta("@empty every 1 hour, every 5 minutes").get("window"));
        assertEquals(true, meta("@unsafe").get("safe"));
    }

    @Test
    void badArgumentsGiveTheirError() {
        // Each case pairs a query with text its error message must contain.
        String[][] cases = {{"@top 0, x", "Top number must be greater than zero."},
                {"@sort", "Must define at least one sort property."},
                {"@meta x as q", "Meta fields must be stricly constant."},
                {"@take x", "must be CONSTANT instead of SCALAR"},
                {"@yield x as q", "Unexpected named or expand parameter"}};
        for (String[] c : cases) {
            PipeException e = assertThrows(PipeException.class, () -> run(c[0]));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
