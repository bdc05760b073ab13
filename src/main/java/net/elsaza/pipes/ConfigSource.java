/*
 * Extends PropertySource with named function calls and a way to get a source tied to given
 * Metadata, and holds the shared string keys. The keys fall into groups by prefix: FT_ values
 * start with ".filter.", PP_ values start with "@", and OP_ values start with a dot. OP_OUTPUT has
 * the same value that TimedOutput passes to @Export, so the two strings match.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.types.Metadata;

public interface ConfigSource extends PropertySource {
    /**
     * Calls the function registered under name with the given CallArgs; any failure is reported as
     * a PipeException.
     */
    Object function(String name, CallArgs args) throws PipeException;

    String FT_TERM = ".filter.term";
    String FT_NOT = ".filter.not";
    String FT_AND = ".filter.and";
    String FT_OR = ".filter.or";

    /**
     * Unlike the dotted keys, the PP_ keys all start with "@".
     */
    String PP_SIMPLE = "@simple";
    String PP_SEQUENCE = "@sequence";
    String PP_UNION = "@union";
    String PP_JOIN = "@join";
    String PP_ATOMIC = "@atomic";

    String OP_OUTPUT = ".output";
    String OP_WINDOW = ".window";
    String OP_SORT_FIELD = ".sortfield";
    String OP_NAMED_FIELD = ".namedfield";
    String OP_EXPAND = ".expand";
    String OP_TOP_LEVEL = ".toplevel";
    String OP_PROPERTY = ".property";
    String OP_FILTER = ".filter";
    String OP_RAW = ".raw";
    String OP_LITERAL = ".literal";
    String OP_PERIOD = ".period";

    /**
     * The select, transform and row keys are grouped apart from the arithmetic and comparison keys
     * below.
     */
    String OP_SELECT_CLAUSE = ".select";
    String OP_TRANSFORM = ".transform";
    String OP_ROW = ".row";

    String OP_AND = ".and";
    String OP_XOR = ".xor";
    String OP_OR = ".or";
    String OP_NOT = ".not";

    String OP_GT = ".gt";
    String OP_GTEQ = ".gteq";
    String OP_LT = ".lt";
    String OP_LTEQ = ".lteq";
    String OP_EQ = ".eq";
    String OP_NEQ = ".neq";

    String OP_NEG = ".neg";
    String OP_ADD = ".add";
    String OP_CONCAT = ".concat";
    String OP_SUB = ".sub";
    String OP_MUL = ".mul";
    String OP_POW = ".pow";
    String OP_DIV = ".div";
    String OP_MOD = ".mod";
    String OP_INTDIV = ".intdiv";

    String OP_COALESCE = ".coalesce";
    String OP_IIF = ".iif";
    String OP_HAT = ".hat";

    String OP_PEEK = ".peek";
    String OP_GET = ".get";

    /**
     * Returns a ConfigSource for the given metadata rather than changing this source.
     */
    ConfigSource newSource(Metadata metadata);
}
