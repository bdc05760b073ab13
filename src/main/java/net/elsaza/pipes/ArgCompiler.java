/*
 * Turns varargs under a property namespace into an ArgQueue or a raw T.
 */
package net.elsaza.pipes;

public interface ArgCompiler<T> {
    ArgQueue now(String propNamespace, Object... args) throws PipeException;
    T raw(String propNamespace, Object... args) throws PipeException;
}
