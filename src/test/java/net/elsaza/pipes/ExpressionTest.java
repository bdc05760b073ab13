package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionTest {
    private static final Map<String, Object> EVENT = Map.of("x", 3.0, "name", "web", "a", Map.of("b", 4.0), "list", Arrays.asList(7.0, 8.0));

    private static Object eval(String text) throws PipeException {
        Object compiled = PipeCompilers.get(PipeCompilers.STRATEGY_EXPRESSION).compile(text);
        return ((Scalar<?>) compiled).eval(null, EVENT);
    }

    @Test
    void evaluatesAgainstAnEvent() throws PipeException {
        assertEquals(5.0, eval("1 + 2 * 3 - 4 / 2"));
        assertEquals(-4.0, eval("-2 ** 2"));
        assertEquals(4.0, eval("7 // 2 + 7 % 4 - (1 + 2) * 1 + 2 ** 0"));
        assertEquals(true, eval("x > 1 & !(name == 'db') | false"));
        assertEquals(false, eval("x >= 4 ^ x < 1"));
        assertEquals(15.0, eval("a->b + list[1] + x"));
        assertEquals(7.0, eval("abs(x - 10)"));
        assertEquals("big", eval("iif(x > 1, 'big', 'small')"));
        assertEquals("small", eval("x > 5 ? 'big' : 'small'"));
        assertEquals(5.0, eval("missing ?? 5"));
        assertEquals("web", eval("name ?? 5"));
    }

    @Test
    void unknownFunctionSuggestsAName() {
        PipeException e = assertThrows(PipeException.class, () -> eval("abz(x)"));
        assertTrue(e.getMessage().contains("No such function: 'abz'") && e.getMessage().contains("abs"), e.getMessage());
        assertEquals(1, e.location().getColumn());
    }

    @Test
    void wrongArgumentsGiveTheCallError() {
        PipeException e = assertThrows(PipeException.class, () -> eval("abs(x, 2)"));
        assertTrue(e.getMessage().startsWith("Error in call abs("), e.getMessage());
    }
}
