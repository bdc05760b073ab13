/*
 * Builds, once, the full list of functions the library offers and shares it through instance().
 * create walks CLASSES in order: a class annotated with Export contributes the functions
 * ConstructorModule makes from it, and every static method it declares is wrapped by
 * MethodFunction.create. It then appends IIF, four casts, a fixed set of compile, meta and join or
 * union makers, then the filter and deprecated modules. The list keeps that order, and any
 * PipeException while building it stops class initialization.
 */
package net.elsaza.pipes.modules;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.aggregations.AvgAggregation;
import net.elsaza.pipes.aggregations.MinAggregation;
import net.elsaza.pipes.aggregations.OverallAggregation;
import net.elsaza.pipes.aggregations.OverlastAggregation;
import net.elsaza.pipes.aggregations.PCountAggregation;
import net.elsaza.pipes.aggregations.PeekAggregation;
import net.elsaza.pipes.aggregations.PersistentFoldAggregation;
import net.elsaza.pipes.aggregations.PrevAggregation;
import net.elsaza.pipes.aggregations.RegressionAggregation;
import net.elsaza.pipes.aggregations.SmoothAggregation;
import net.elsaza.pipes.aggregations.dcount.DCountAggregation;
import net.elsaza.pipes.aggregations.dcount.HLLAggregation;
import net.elsaza.pipes.aggregations.dcount.HLLFunctions;
import net.elsaza.pipes.aggregations.dcount.HLLInitAggregation;
import net.elsaza.pipes.aggregations.dcount.HLLMergeAggregation;
import net.elsaza.pipes.aggregations.dcount.HLLMergeEvalAggregation;
import net.elsaza.pipes.aggregations.mregression.MRegressionAggregation;
import net.elsaza.pipes.aggregations.mregression.MRegressionFullAggregation;
import net.elsaza.pipes.aggregations.mregression.MRegressionFunctions;
import net.elsaza.pipes.aggregations.similarity.SimilarityAggregation;
import net.elsaza.pipes.aggregations.unsafe.ListAggregation;
import net.elsaza.pipes.aggregations.unsafe.MapAggregation;
import net.elsaza.pipes.aggregations.unsafe.SetAggregation;
import net.elsaza.pipes.filters.FilterModule;
import net.elsaza.pipes.functions.BooleanOps;
import net.elsaza.pipes.functions.ComparableOps;
import net.elsaza.pipes.functions.DateOps;
import net.elsaza.pipes.functions.IIFFunction;
import net.elsaza.pipes.functions.MapOps;
import net.elsaza.pipes.functions.NumberOps;
import net.elsaza.pipes.functions.ObjectOps;
import net.elsaza.pipes.functions.SeqOps;
import net.elsaza.pipes.functions.StringOps;
import net.elsaza.pipes.functions.SystemOps;
import net.elsaza.pipes.functions.TimestampFunction;
import net.elsaza.pipes.model.ArgumentModifier;
import net.elsaza.pipes.model.CastFunction;
import net.elsaza.pipes.model.CompileFunction;
import net.elsaza.pipes.model.CompileIfFunction;
import net.elsaza.pipes.model.CompileMapFunction;
import net.elsaza.pipes.model.CompilePipeFunction;
import net.elsaza.pipes.model.CompilePropertyFunction;
import net.elsaza.pipes.model.Const;
import net.elsaza.pipes.model.DefineFunction;
import net.elsaza.pipes.model.ExpandFunction;
import net.elsaza.pipes.model.HatOperator;
import net.elsaza.pipes.model.Keep;
import net.elsaza.pipes.model.MakeRowFunction;
import net.elsaza.pipes.model.ModuleAssertFunction;
import net.elsaza.pipes.model.ModuleFunction;
import net.elsaza.pipes.model.NameOfFunction;
import net.elsaza.pipes.model.NamedExpressionImpl;
import net.elsaza.pipes.model.PropertyScalar;
import net.elsaza.pipes.model.ScopeScalar;
import net.elsaza.pipes.model.SelectClauseImpl;
import net.elsaza.pipes.model.SortFieldImpl;
import net.elsaza.pipes.model.TopLevelExpression;
import net.elsaza.pipes.model.TypeOfFunction;
import net.elsaza.pipes.modules.constructor.ConstructorModule;
import net.elsaza.pipes.modules.method.MethodFunction;
import net.elsaza.pipes.simple.Window;
import net.elsaza.pipes.stateful.FullPipeImpl;
import net.elsaza.pipes.stateful.SequencePipe;
import net.elsaza.pipes.stateful.UnbatchPipe;
import net.elsaza.pipes.stateful.WindowedSelectPipe;
import net.elsaza.pipes.stateful.fork.JoinPipe;
import net.elsaza.pipes.stateful.fork.MakePipe;
import net.elsaza.pipes.stateful.fork.UnionPipe;
import net.elsaza.pipes.stateless.ChainPipe;
import net.elsaza.pipes.stateless.EmptyTruePipe;
import net.elsaza.pipes.stateless.FilterPipe;
import net.elsaza.pipes.stateless.ItemPipe;
import net.elsaza.pipes.stateless.ForPipe;
import net.elsaza.pipes.stateless.MetaPipe;
import net.elsaza.pipes.stateless.SeqPipe;
import net.elsaza.pipes.stateless.SetPipe;
import net.elsaza.pipes.stateless.SkipPipe;
import net.elsaza.pipes.stateless.SkipWhilePipe;
import net.elsaza.pipes.stateless.SlicePipe;
import net.elsaza.pipes.stateless.SortPipe;
import net.elsaza.pipes.stateless.TakePipe;
import net.elsaza.pipes.stateless.TakeWhilePipe;
import net.elsaza.pipes.stateless.TopPipe;
import net.elsaza.pipes.stateless.UnsafePipe;
import net.elsaza.pipes.stateless.YieldPipe;
import net.elsaza.pipes.stateless.ZipPipe;
import net.elsaza.pipes.types.TimedOutput;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

/**
 * Every function the library offers: the classes exported by name (built from their
 * <code>(ArgQueue)</code> constructor), the exported static methods, and the functions and
 * modules that register themselves.
 */
public class StandardModule implements Module {
    private static final long serialVersionUID = 1L;
    /** Classes exported by name, and classes whose static methods are exported. */
    private static final List<Class<?>> CLASSES = Arrays.asList(
            // syntax
            PropertyScalar.class, ScopeScalar.class, HatOperator.class, MakeRowFunction.class, NamedExpressionImpl.class,
            SortFieldImpl.class, SelectClauseImpl.class, GroupBy.class, ArgumentModifier.class,
            TopLevelExpression.class, Window.class, FullPipeImpl.class, SequencePipe.class, ItemPipe.class,
            TimedOutput.class, WindowedSelectPipe.class,
            Const.class, Keep.class, DefineFunction.class,
            // functions
            BooleanOps.class, ComparableOps.class, DateOps.class, MapOps.class, NumberOps.class, ObjectOps.class,
            SeqOps.class, StringOps.class, SystemOps.class, TimestampFunction.class, HLLFunctions.class,
            MRegressionFunctions.class,
            // aggregations
            AvgAggregation.class, MinAggregation.class, OverallAggregation.class, OverlastAggregation.class,
            PCountAggregation.class, PeekAggregation.class, PersistentFoldAggregation.class, PrevAggregation.class,
            RegressionAggregation.class, SmoothAggregation.class, DCountAggregation.class, HLLAggregation.class,
            HLLInitAggregation.class,
            HLLMergeAggregation.class, HLLMergeEvalAggregation.class, MRegressionAggregation.class,
            MRegressionFullAggregation.class, SimilarityAggregation.class, ListAggregation.class,
            MapAggregation.class, SetAggregation.class,
            // pipes
            ChainPipe.class, EmptyTruePipe.class, FilterPipe.class, ForPipe.class, MetaPipe.class, SeqPipe.class,
            SetPipe.class, SkipPipe.class, SkipWhilePipe.class, SlicePipe.class, SortPipe.class, TakePipe.class,
            TakeWhilePipe.class, TopPipe.class, UnsafePipe.class, YieldPipe.class, ZipPipe.class,
            UnbatchPipe.class, JoinPipe.class, UnionPipe.class);
    /**
     * Static fields initialize in textual order, so CLASSES must stay above this line; moved below
     * it, create would iterate a null list and fail.
     */
    private static final StandardModule INSTANCE = create();

    /**
     * Filled only by create and returned as is by functions(), so every caller sees this same
     * list.
     */
    private final List<Function> functions;

    /**
     * Private, so the only instance is the one create builds for INSTANCE.
     */
    private StandardModule(List<Function> functions) {
        this.functions = functions;
    }

    public static StandardModule instance() {
        // Built when the class is initialized; each call returns that same object.
        return INSTANCE;
    }

    private static StandardModule create() {
        try {
            // Functions are added in a fixed sequence: exported classes and static methods, then
            // IIF, casts, the listed instances, filters and deprecated functions.
            List<Function> list = new ArrayList<>();
            for (Class<?> clazz : CLASSES) {
                // Both checks run for every class, so a class can add constructor functions and
                // static-method functions alike, and a class without Export still adds its static
                // methods.
                if (clazz.getAnnotation(Export.class) != null)
                    Iterables.addAll(list, new ConstructorModule(clazz).functions());
                // getDeclaredMethods lists static methods of any visibility but none inherited, in
                // no guaranteed order, so functions from one class may register in any order.
                for (Method method : clazz.getDeclaredMethods())
                    if (Modifier.isStatic(method.getModifiers()))
                        list.addAll(MethodFunction.create(method, null, null, null));
            }
            // IIFFunction is not added directly but through InstanceModule, which supplies the
            // functions built from that instance.
            Iterables.addAll(list, new InstanceModule(new IIFFunction()).functions());
            // One cast function for each of the four types, added in the order number, string,
            // boolean, seq.
            for (Type<?> type : Arrays.asList(Type.NUMBER, Type.STRING, Type.BOOLEAN, Type.SEQ))
                list.add(CastFunction.to(type));
            // Functions with no static method or exported constructor are listed as instances,
            // including the five MakePipe variants for union and the join forms.
            list.addAll(Arrays.asList(new CompileFunction(), new CompileIfFunction(), new CompileMapFunction(),
                    new CompilePipeFunction(), new CompilePropertyFunction(), new ExpandFunction(),
                    new ModuleAssertFunction(), new ModuleFunction(), new NameOfFunction(), new TypeOfFunction(),
                    new MakePipe.Union(), new MakePipe.Join(), new MakePipe.LJoin(), new MakePipe.RJoin(),
                    new MakePipe.LRJoin()));
            // Filter functions come after every function above, and deprecated ones come last of
            // all.
            Iterables.addAll(list, new FilterModule().functions());
            Iterables.addAll(list, new DeprecatedModule().functions());
            return new StandardModule(list);
        } catch (PipeException e) {
            // Thrown during class initialization, so the first use of StandardModule fails with an
            // ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
            throw new IllegalStateException("The standard functions do not register: " + e.getMessage(), e);
        }
    }

    @Override
    public Iterable<Function> functions() {
        // Returns the internal list itself, not a copy.
        return functions;
    }

    @Override
    public String toString() {
        // A fixed label, independent of which functions were registered.
        return "standard functions";
    }
}
