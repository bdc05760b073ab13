/*
 * Compiles one regular expression with named groups and answers find, findall, match,
 * substitution, split and row-extraction calls against it. Construction records, for each named
 * group in the order the pattern lists them, its index and a string field of the same name, so the
 * RowType built there and the rows built by extractRow line up field by field. Every matcher runs
 * over a TimeoutString-wrapped target, and matched values are unwrapped back to String before
 * being returned.
 */
package net.elsaza.pipes.functions;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.TimeoutString;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

public class RegexSpec implements TypedCacheable<Row>, ConstantPropertySink {
    private static final long serialVersionUID = 1L;

    private final Pattern pattern;
    /**
     * Index of each named group as the pattern reports it, in groupNames order; the matcher group
     * read for entry i is ids[i] + 1.
     */
    private final int[] ids;
    private final RowType type;

    public RegexSpec(ArgQueue args) throws PipeException {
        this(args.constantValue(Type.STRING).get());
    }

    public RegexSpec(String regex) throws PipeException {
        this.pattern = compile(regex);
        List<String> groups = pattern.groupNames();

        List<FieldInfo> fields = new ArrayList<>();
        this.ids = new int[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            String group = groups.get(i);
            ids[i] = pattern.indexOf(group);
            fields.add(new FieldInfo(group, Type.STRING));
        }
        // The row has empty timestamp and group clauses and puts every named group in the select
        // clause as a string field.
        this.type = new RowType(new RowFields(
                new ClauseInfo(),
                new ClauseInfo(),
                new ClauseInfo(fields)
        ));
    }

    private Pattern compile(String regex) throws PipeException {
        try {
            return Pattern.compile(regex);
        } catch (Throwable ex) {
            throw PipeException.handle(ex);
        }
    }

    /**
     * Numeric groups are read from the first match only; a negative group or one above groupCount
     * gives null instead of an exception, as does a target with no match.
     */
    public String find(String target, int group) {
        if (group < 0) return null;
        Matcher matcher = pattern.matcher(TimeoutString.wrap(target, 1000L));
        if (!matcher.find() || group > matcher.groupCount()) return null;
        return TimeoutString.unwrapToString(matcher.group(group));
    }

    public String find(String target, String group) {
        Matcher matcher = pattern.matcher(TimeoutString.wrap(target, 1000L));
        // The named group's index is shifted by one to get the matcher's group number, as
        // extractRow also does; an unknown name gives null.
        int index = pattern.indexOf(group);
        if (!matcher.find() || index < 0) return null;
        return TimeoutString.unwrapToString(matcher.group(index + 1));
    }

    /**
     * Collects the chosen group from every successive match; the result is empty, not null, when
     * nothing matches.
     */
    public List<String> findall(String target, int group) {
        if (group < 0) return null;
        Matcher matcher = pattern.matcher(TimeoutString.wrap(target, 1000L));
        if (group > matcher.groupCount()) return null;
        return extractValues(matcher, group);
    }

    public List<String> findall(String target, String group) {
        Matcher matcher = pattern.matcher(TimeoutString.wrap(target, 100000L));
        int index = pattern.indexOf(group);
        if (index < 0) return null;
        return extractValues(matcher, index + 1);
    }

    private List<String> extractValues(Matcher matcher, int group) {
        List<String> results = new ArrayList<>();
        while (matcher.find()) results.add(TimeoutString.unwrapToString(matcher.group(group)));
        return results;
    }

    public boolean matches(String target) {
        Matcher matcher = pattern.matcher(TimeoutString.wrap(target, 1000L));
        // matches is checked only after find succeeds, so true needs the whole target to match.
        return matcher.find() && matcher.matches();
    }

    public String sub(String target, String replacement) {
        Matcher matcher = pattern.matcher(TimeoutString.wrap(target, 1000L));
        return TimeoutString.unwrapToString(matcher.replaceAll(replacement));
    }

    /**
     * A limit is truncated to int before splitting, e.g. 2.9 becomes 2.
     */
    public List<String> split(String target, Double limit) {
        List<String> results = new ArrayList<>();
        String[] splitted = limit != null ?
                            pattern.split(TimeoutString.wrap(target, 1000L), limit.intValue()) :
                            pattern.split(TimeoutString.wrap(target, 1000L));

        for (String split : splitted)
            results.add(TimeoutString.unwrapToString(split));

        return results;
    }

    public Row regex(String target) {
        // A null target gives null rather than an empty row, and so does a target without any
        // match.
        if (target == null) return null;
        Matcher matcher = pattern.matcher(TimeoutString.wrap(target, 1000L));
        if (!matcher.find()) return null;
        return extractRow(matcher);
    }

    public List<Row> regexall(String target) {
        if (target == null) return null;
        Matcher matcher = pattern.matcher(TimeoutString.wrap(target, 1000L));
        List<Row> rows = new ArrayList<>();
        while (matcher.find()) rows.add(extractRow(matcher));
        return rows;
    }

    private Row extractRow(Matcher matcher) {
        // Values are placed in ids order, matching the field order of type, so field i of the row
        // holds named group i.
        Object[] data = new Object[ids.length];
        for (int i = 0; i < ids.length; i++)
            data[i] = TimeoutString.unwrapToString(matcher.group(ids[i] + 1));
        return new ArrayRow(data);
    }

    @Override
    public Type<Row> type() {
        return type;
    }

    @Override
    public String toString() {
        return Literal.newString(pattern).toString();
    }
}
