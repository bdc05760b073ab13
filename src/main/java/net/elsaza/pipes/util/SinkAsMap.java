/*
 * Adapts both Sink callbacks to one onMaps call taking a list of string-keyed maps: typed rows
 * arrive through MapRowList and raw events through RawEventList, so a subclass handles both kinds
 * the same way.
 */
package net.elsaza.pipes.util;

import java.util.List;
import java.util.Map;

import net.elsaza.pipes.RawEvent;
import net.elsaza.pipes.RowList;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.types.RowFields;

public abstract class SinkAsMap implements Sink {
    @Override
    public void onEvent(RowFields fields, RowList rows) {
        onMaps(new MapRowList(fields, rows));
    }

    @Override
    public void onRaw(RawEvent raw) {
        onMaps(new RawEventList(raw));
    }

    public abstract void onMaps(List<Map<String, Object>> maps);
}
