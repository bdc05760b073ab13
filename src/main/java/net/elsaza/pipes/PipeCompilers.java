/*
 * Turns pipe-language source text into compiled objects. Each Strategy pairs one grammar entry
 * point with a CompilerContext: parsing builds a fresh generated parser over a character stream,
 * runs the strategy's start rule to get an AstNode, and compiling hands that node to the context
 * and casts the result. Impl binds one strategy to one context and never changes; every
 * strategy-switching or with... method returns a new Impl instead. Parser failures become
 * PipeException located at the line and column of the last token the parser reached.
 */
package net.elsaza.pipes;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.RawNode;
import net.elsaza.pipes.ast.SourceLocation;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.generated.FilterParserCore;
import net.elsaza.pipes.generated.FilterParserCoreTokenManager;
import net.elsaza.pipes.generated.ParseException;
import net.elsaza.pipes.generated.ParseExceptionMessage;
import net.elsaza.pipes.generated.PipeParserCore;
import net.elsaza.pipes.generated.PipeParserCoreTokenManager;
import net.elsaza.pipes.generated.SimpleCharStream;
import net.elsaza.pipes.generated.Token;
import net.elsaza.pipes.modules.ArgQueueImpl;
import net.elsaza.pipes.modules.CompilerContextImpl;

public abstract class PipeCompilers {
    /**
     * Default strategy, used by both no-strategy get overloads; it parses with the fullStart rule
     * of the pipe grammar.
     */
    public static final PipeStrategy<FullPipe> STRATEGY_FULL = new PipeStrategy<FullPipe>("full") {
        private static final long serialVersionUID = 1L;

        @Override
        public AstNode parse(PipeParserCore parser, CompilerContext config) throws ParseException {
            return parser.fullStart();
        }
    };
    public static final PipeStrategy<Pipe> STRATEGY_PIPE = new PipeStrategy<Pipe>("pipe") {
        private static final long serialVersionUID = 1L;

        @Override
        public AstNode parse(PipeParserCore parser, CompilerContext config) throws ParseException {
            return parser.start();
        }
    };
    /**
     * Typed as Object, so compile returns whatever the context produces for the node with no
     * narrower cast.
     */
    public static final PipeStrategy<Object> STRATEGY_EXPRESSION = new PipeStrategy<Object>("expr") {
        private static final long serialVersionUID = 1L;

        @Override
        public AstNode parse(PipeParserCore parser, CompilerContext config) throws ParseException {
            return parser.expressionStart();
        }
    };
    public static final PipeStrategy<SelectClause> STRATEGY_SELECT = new PipeStrategy<SelectClause>("select") {
        private static final long serialVersionUID = 1L;

        @Override
        public AstNode parse(PipeParserCore parser, CompilerContext config) throws ParseException {
            return parser.selectStart();
        }
    };
    /**
     * The only strategy built on the filter grammar's parser rather than the pipe grammar's.
     */
    public static final FilterStrategy<Filter> STRATEGY_FILTER = new FilterStrategy<Filter>("filter") {
        private static final long serialVersionUID = 1L;

        @Override
        public AstNode parse(FilterParserCore parser, CompilerContext config) throws ParseException {
            return parser.start();
        }
    };
    public static final PipeStrategy<Module> STRATEGY_MODULE = new PipeStrategy<Module>("module") {
        private static final long serialVersionUID = 1L;

        @Override
        public AstNode parse(PipeParserCore parser, CompilerContext config) throws ParseException {
            return parser.moduleStart();
        }
    };
    /**
     * Overrides the text-level parse directly instead of going through PipeStrategy, so its
     * failures never reach handle. It compiles every module node during parsing and wraps the
     * collected help in a RawNode, which compile then passes to config.compile like any other
     * node.
     */
    public static final Strategy<HelpCollection> STRATEGY_MODULE_HELP =
            new Strategy<HelpCollection>("moduleHelp") {
                private static final long serialVersionUID = 1L;

                @Override
                public AstNode parse(String text, CompilerContext config) throws PipeException {
                    List<HelpData> helps = new ArrayList<>();
                    try {
                        PipeParserCore parser = makePipeParser(makeStream(text));
                        List<AstNode> nodes = parser.moduleLenient();
                        // lenient because some modules may not compile, we'll throw them
                        // away

                        for (AstNode node : nodes) {
                            try {
                                // Each node is compiled on its own, so a failure skips only that
                                // module and the loop continues with the next one.
                                Object o = config.compile(node);
                                if (o instanceof HasHelp) {
                                    HelpData help = ((HasHelp) o).help();
                                    // Compiled objects without help, or whose help is null, add
                                    // nothing.
                                    if (help != null) helps.add(help);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Reached even when building the parser or the lenient parse throws, in which
                    // case the collection is empty; this strategy's parse never throws.
                    return new RawNode(new HelpCollection(helps));
                }
            };

    /**
     * Holds a context and a strategy, both final; compiling and parsing simply delegate to the
     * strategy with this context.
     */
    private static class Impl<T> implements PipeCompiler<T> {
        private static final long serialVersionUID = 1L;
        private final CompilerContext context;
        private final Strategy<T> strategy;

        public Impl(CompilerContext context, Strategy<T> strategy) {
            this.context = context;
            this.strategy = strategy;
        }

        @Override
        public AstNode parse(String code) throws PipeException {
            return strategy.parse(code, context);
        }

        @Override
        public T compile(String code) throws PipeException {
            return strategy.compile(code, context);
        }

        @Override
        public T compile(AstNode node) throws PipeException {
            return strategy.compile(node, context);
        }

        @Override
        public ArgQueue compileToQueue(String... codes) throws PipeException {
            // Every code string is parsed before any queue is built, so the first syntax error
            // throws and no queue is returned.
            AstNode[] nodes = new AstNode[codes.length];
            for (int i = 0; i < codes.length; i++)
                nodes[i] = parse(codes[i]);
            return compileToQueue(nodes);
        }

        @Override
        public ArgQueue compileToQueue(AstNode... nodes) throws PipeException {
            // Arrays.asList gives a fixed-size list view backed by the varargs array; the nodes go
            // unchanged, with this compiler's context, to ArgQueueImpl.
            return new ArgQueueImpl(context, Arrays.asList(nodes));
        }

        /**
         * Strategy switches keep the current context, including any modules added earlier.
         */
        @Override
        public Impl<FullPipe> full() {
            return new Impl<>(context, STRATEGY_FULL);
        }

        @Override
        public Impl<Pipe> pipe() {
            return new Impl<>(context, STRATEGY_PIPE);
        }

        @Override
        public Impl<Object> expression() {
            return new Impl<>(context, STRATEGY_EXPRESSION);
        }

        @Override
        public Impl<SelectClause> select() {
            return new Impl<>(context, STRATEGY_SELECT);
        }

        @Override
        public Impl<Filter> filter() {
            return new Impl<>(context, STRATEGY_FILTER);
        }

        @Override
        public Impl<Module> module() {
            return new Impl<>(context, STRATEGY_MODULE);
        }

        @Override
        public Impl<HelpCollection> moduleHelp() {
            return new Impl<>(context, STRATEGY_MODULE_HELP);
        }

        public CompilerContext getContext() {
            return context;
        }

        public HelpCollection help() {
            return context.help();
        }

        @Override
        public Impl<T> insideModule(ModuleContext moduleContext) {
            // Derives the new context from the current one, so earlier modules and settings carry
            // over.
            return withContext(context.insideModule(moduleContext));
        }

        @Override
        public Impl<T> withModule(Module module) {
            return withContext(context.addModule(module));
        }

        @Override
        public PipeCompiler<T> withSource(PropertySource source) {
            // Builds a context from the source alone, so modules added through withModule or
            // insideModule before this call do not carry over.
            return withContext(CompilerContextImpl.createIfNeeded(source));
        }

        @Override
        public Impl<T> withContext(CompilerContext context) {
            return new Impl<T>(context, strategy);
        }
    }

    public static PipeCompiler<FullPipe> get() {
        return get(null, STRATEGY_FULL);
    }

    public static <T> PipeCompiler<T> get(Strategy<T> strategy) {
        return get(null, strategy);
    }

    public static PipeCompiler<FullPipe> get(PropertySource source) {
        return get(source, STRATEGY_FULL);
    }

    /**
     * Each call creates a new context from the source; compilers from separate calls share no
     * context.
     */
    public static <T> PipeCompiler<T> get(PropertySource source, Strategy<T> strategy) {
        return new Impl<>(CompilerContextImpl.createIfNeeded(source), strategy);
    }

    /**
     * Reads lastToken's begin position, so lastToken must not be null.
     */
    public static PipeException handle(Throwable e, Token lastToken) {
        return ParseExceptionMessage.handle(e, new SourceLocation(lastToken.beginLine, lastToken.beginColumn));
    }

    private static SimpleCharStream makeStream(String text) {
        return new SimpleCharStream(new StringReader(text));
    }

    private static PipeParserCore makePipeParser(String text) {
        return makePipeParser(makeStream(text));
    }

    private static FilterParserCore makeFilterParser(String text) {
        return makeFilterParser(makeStream(text));
    }

    /**
     * Tracing is switched on for every parser this class creates, pipe and filter alike.
     */
    private static PipeParserCore makePipeParser(SimpleCharStream stream) {
        PipeParserCore parser = new PipeParserCore(new PipeParserCoreTokenManager(stream));
        parser.enable_tracing();
        return parser;
    }

    private static FilterParserCore makeFilterParser(SimpleCharStream stream) {
        FilterParserCore parser = new FilterParserCore(new FilterParserCoreTokenManager(stream));
        parser.enable_tracing();
        return parser;
    }

    private static abstract class PipeStrategy<T> extends Strategy<T> {
        private static final long serialVersionUID = 1L;

        public PipeStrategy(String name) {
            super(name);
        }

        public abstract AstNode parse(PipeParserCore parser, CompilerContext config) throws ParseException;

        /**
         * The parser is created before the try so its token field is still reachable in the catch.
         * Catching Throwable turns any error from the grammar, such as a token manager error, into
         * a located PipeException.
         */
        @Override
        public AstNode parse(String text, CompilerContext config) throws PipeException {
            final PipeParserCore parser = makePipeParser(text);
            try {
                return parse(parser, config);
            } catch (Throwable e) {
                throw handle(e, parser.token);
            }
        }
    }

    private static abstract class FilterStrategy<T> extends Strategy<T> {
        private static final long serialVersionUID = 1L;

        public FilterStrategy(String name) {
            super(name);
        }

        public abstract AstNode parse(FilterParserCore parser, CompilerContext config) throws ParseException;

        @Override
        public AstNode parse(String text, CompilerContext config) throws PipeException {
            final FilterParserCore parser = makeFilterParser(text);
            try {
                return parse(parser, config);
            } catch (Throwable e) {
                throw handle(e, parser.token);
            }
        }
    }

    public static abstract class Strategy<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;

        public Strategy(String name) {
            this.name = name;
        }

        public abstract AstNode parse(String text, CompilerContext config) throws PipeException;

        /**
         * Wraps both steps, so a PipeException already produced by parse passes through
         * PipeException.handle a second time.
         */
        public T compile(String text, CompilerContext config) throws PipeException {
            try {
                return compile(parse(text, config), config);
            } catch (Throwable e) {
                throw PipeException.handle(e);
            }
        }

        /**
         * The cast is erased at run time, so a result of the wrong type fails with
         * ClassCastException where the caller uses it, not inside this try.
         */
        @SuppressWarnings("unchecked")
        public T compile(AstNode node, CompilerContext config) throws PipeException {
            try {
                return (T) config.compile(node);
            } catch (Throwable e) {
                throw PipeException.handle(e);
            }
        }

        @Override
        public String toString() {
            // The name given at construction, such as full or moduleHelp, is the string form.
            return name;
        }
    }

}
