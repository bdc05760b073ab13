/*
 * Walks a list of argument AST nodes in order and compiles each one through the CompilerContext as
 * it is consumed, giving typed getters over that cursor. The position lives in a mutable Index
 * holder. withContext shares the holder, so both queues advance together, while copy and copyFrom
 * start with their own. next wraps the queue in a getter that checks the compiled Expression
 * against a Level token's type and level, and constantValue builds on constant() and evaluates the
 * scalar to a plain value. node() advances the cursor even when it finds nothing or throws, and
 * retry steps back one slot before calling the fallback, so an argument that getSafe rejects is
 * left for the next getter.
 */
package net.elsaza.pipes.modules;

import java.util.List;
import java.util.Set;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgGetter;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.FullPipe;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.PipeCompilers;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.SourceLocation;
import net.elsaza.pipes.model.FunctionArgument;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Classes;
import net.elsaza.pipes.util.Iterables;

public class ArgQueueImpl extends ArgGetterImpl<Object> implements ArgQueue {
    private final AstNode node;
    private final CompilerContext context;
    private final List<AstNode> args;
    /**
     * Boxed cursor, so several queue views can share one position.
     */
    private final Index index;

    public ArgQueueImpl(CompilerContext context, List<AstNode> args) {
        this(null, context, args);
    }

    public ArgQueueImpl(AstNode node, CompilerContext context, List<AstNode> args) {
        this(node, context, args, new Index());
    }

    private ArgQueueImpl(AstNode node, CompilerContext context, List<AstNode> args, Index index) {
        super(Object.class);
        this.node = node;
        this.context = context;
        this.args = args;
        this.index = index;
    }

    @Override
    public SourceLocation location() {
        return SourceLocation.maybeGetFrom(node);
    }

    public AstNode node() {
        return node;
    }

    @Override
    public CompilerContext context() {
        return context;
    }

    @Override
    public Metadata metadata() {
        return context.metadata();
    }

    @Override
    public ArgQueue withContext(CompilerContext context) {
        // The Index is shared, so reading through the returned queue also advances this one.
        return new ArgQueueImpl(node, context, args, index);
    }

    @Override
    public ArgQueueImpl copy() {
        // Starts a new Index at 0 over the same nodes, independent of this queue's position.
        return new ArgQueueImpl(node, context, args);
    }

    @Override
    public ArgQueue copyFromHere() {
        return copyFrom(index.value);
    }

    public ArgQueue copyFrom(int index) {
        ArgQueueImpl queue = copy();
        // Only the copy's own Index is moved, so this queue's position does not change.
        queue.index.value = index;
        return queue;
    }

    @Override
    public void ensureSafe() throws PipeException {
        PipeException.check(context.metadata().safe(), "This expression cannot be distributed. Please run it in a safe environment. Consider preceding it with a time aggregation pipe or an '@unsafe' pipe.");
    }

    @Override
    public GroupBy groupBy() throws PipeException {
        // A missing or non-GroupBy next argument makes getSafe rewind and return GroupBy.NONE, so
        // that argument is still there for the next getter.
        return getSafe(GroupBy.class, x -> GroupBy.NONE);
    }

    @Override
    public PipeCompiler<FullPipe> compiler() {
        return PipeCompilers.get(context);
    }

    @Override
    public int index() {
        return index.value;
    }

    @Override
    public <T> ArgGetter<T> constantValue(final Type<T> exprType) throws PipeException {
        final ArgGetter<Scalar<T>> constant = constant(exprType);
        return new ArgGetterImpl<T>(exprType.javaClass()) {
            @Override
            public boolean hasNext() {
                return ArgQueueImpl.this.hasNext();
            }

            @Override
            public <W extends T> W retry(Fallback<W> fallback) throws PipeException {
                return ArgQueueImpl.this.retry(fallback);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <W extends T> W reallyGet(Class<W> clazz, boolean optional, boolean allowNulls, Fallback<? extends W> fallback) throws PipeException {
                // Asks the constant-level getter for a Scalar. If it falls back, the fallback's
                // value is wrapped in a Literal of exprType so it can be evaluated like any
                // constant.
                Scalar<T> expr = constant.reallyGet(Scalar.class, optional, allowNulls, x -> new Literal(exprType, fallback.create(x)));
                // The expression passed the CONSTANT level check, and it is evaluated with null
                // for both parameters.
                T obj = expr.eval(null, null);
                if (obj == null) {
                    if (!optional)
                        throw new PipeException("The parameter #" + ArgQueueImpl.this.index.value + " <" + expr + "> must be a non-null constant.");
                    // The null is optional, so the caller's fallback supplies the value against
                    // the outer queue.
                    obj = fallback.create(ArgQueueImpl.this);
                }
                return clazz.cast(obj);
            }
        };
    }

    @Override
    public <T> ArgGetter<Expression<T>> expression(Type<T> exprType) throws PipeException {
        return next(Level.EXPRESSION.token(exprType));
    }

    @Override
    public <T> ArgGetter<Aggregation<T>> aggregation(Type<T> exprType) throws PipeException {
        return next(Level.AGGREGATION.token(exprType));
    }

    @Override
    public <T> ArgGetter<Scalar<T>> scalar(Type<T> exprType) throws PipeException {
        return next(Level.SCALAR.token(exprType));
    }

    @Override
    public <T> ArgGetter<Scalar<T>> constant(Type<T> exprType) throws PipeException {
        return next(Level.CONSTANT.token(exprType));
    }

    @Override
    public <T, Q extends Expression<T>> ArgGetter<Q> next(final Level.Token<T, Q> token) throws PipeException {
        // Captured so that the inner getter reads and retries through this queue's shared cursor.
        final ArgQueue queue = this;
        return new ArgGetterImpl<Q>(token.javaClass()) {
            @Override
            public boolean hasNext() {
                return ArgQueueImpl.this.hasNext();
            }

            @Override
            public <W extends Q> W retry(Fallback<W> fallback) throws PipeException {
                return queue.retry(fallback);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <W extends Q> W reallyGet(Class<W> clazz, boolean optional, boolean allowNulls, Fallback<? extends W> fallback) throws PipeException {
                // Fetches the raw compiled Expression. A fallback's value goes through the same
                // checks below unless it is null.
                Expression expr = queue.reallyGet(Expression.class, optional, allowNulls, fallback);
                // A named or expand expression is accepted only when the caller asks for exactly
                // NamedExpression.
                if (!NamedExpression.class.equals(clazz) && (expr instanceof NamedExpression))
                    throw new PipeException("Unexpected named or expand parameter #" + ArgQueueImpl.this.index.value + ": '%s'", expr);
                // When the call allows it, a null skips the type and level checks.
                if (expr == null && (optional || allowNulls)) return null;
                // Type is checked before level, so an argument wrong in both reports the type
                // mismatch.
                if (!token.acceptsType(expr))
                    throw new PipeException(makeExceptionMsg(ArgQueueImpl.this.index.value, expr, token.type().displayName(), expr.type().displayName()));
                if (!token.acceptsLevel(expr))
                    throw new PipeException(makeExceptionMsg(ArgQueueImpl.this.index.value, expr, token.level().name(), expr.level().name()));
                return ArgQueueImpl.this.ensureType(clazz, expr);
            }
        };
    }

    public static String makeExceptionMsg(int index, Object expr, String expected, String actual) {
        return "The parameter #" + index + " (" + expr + ") must be " + expected + " instead of " + actual + ".";
    }

    @Override
    public <T> T retry(Fallback<T> fallback) throws PipeException {
        // node() always advances, even when it throws, so stepping back one slot puts the failed
        // argument back. The clamp at 0 keeps a retry at the start from going negative.
        index.value = Math.max(this.index.value - 1, 0);
        return fallback.create(this);
    }

    @Override
    public boolean hasNext() {
        return index.value < args.size();
    }

    @Override
    public Set<String> getNextAnnotations() {
        // Looks at the next node's annotations without consuming it.
        return FunctionArgument.listAnnotations(nextNode());
    }

    private AstNode nextNode() {
        if (!hasNext()) return null;
        return args.get(index.value);
    }

    private AstNode node(boolean optional) throws PipeException {
        try {
            // Annotations are stripped before the node is used. nextNode returns null once the
            // list is used up.
            AstNode next = FunctionArgument.filterAnnotations(nextNode());
            if (next != null) return next;

            if (!optional)
                throw new PipeException("Expected parameter #" + (index.value + 1) + ". Nothing found.");
            return null;
        } finally {
            // Runs on every path, so each attempt uses exactly one slot, which is the step retry
            // undoes.
            index.value++;
        }
    }


    @Override
    public <Q> Q reallyGet(Class<Q> clazz, boolean optional, boolean allowNulls, Fallback<? extends Q> fallback) throws PipeException {
        AstNode node = node(optional);
        // A missing argument in optional mode goes straight to the fallback.
        if (node == null) return fallback.create(this);
        // Asking for AstNode.class returns the node uncompiled; any other class gets the context's
        // compiled result.
        Object o = AstNode.class.equals(clazz) ? node : context.compile(node);
        // A compiled null goes to the fallback only when nulls are allowed; otherwise ensureType
        // rejects it.
        if (allowNulls && o == null) return fallback.create(this);
        return ensureType(clazz, o);
    }

    private <Q> Q ensureType(Class<Q> clazz, Object o) throws PipeException {
        if (!clazz.isInstance(o))
            throw new PipeException(makeExceptionMsg(index.value, o, clazz.getSimpleName(), Classes.toStringClassOf(o)));
        return clazz.cast(o);
    }

    @Override
    public void ensureEmpty() throws PipeException {
        if (hasNext()) {
            Object o = args.get(index.value);
            // Reports the first leftover argument, numbered from 1.
            throw new PipeException("Unexpected parameter #" + (index.value + 1) + " <" + o + ">");
        }
    }

    @Override
    public String toString() {
        return Iterables.join(", ", args);
    }

    private static class Index {
        private volatile int value = 0;
    }
}
