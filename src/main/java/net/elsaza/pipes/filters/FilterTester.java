/*
 * Checks a single filter in isolation: it registers the filter under an empty id with a sink that
 * does nothing, builds eagerly, and reports whether a flow counted any match.
 */
package net.elsaza.pipes.filters;

public class FilterTester {

    private final FilterRuntime.Default runtime;

    public FilterTester(Filter filter) {
        this.runtime = new FilterRuntime.Default();
        this.runtime.register("", filter, new ObjectSink.ReverseDefault() {
            @Override
            public void onSingle(Object obj) {
            }
        });
        this.runtime.forceUpdate();
    }

    public boolean accepts(Object obj) {
        return runtime.flow(obj) != 0;
    }

    public boolean acceptsSingle(Object obj) {
        return runtime.flowSingle(obj) != 0;
    }
}
