/*
 * Pipe that forwards events unchanged and records constant values in the metadata instead.
 * Construction requires the select clause to be constant, evaluates it once, and merges the
 * resulting name-value pairs into the metadata's custom map. Weights are reset to zero, and an
 * optional window adds its info. Pass-through uses EmptyPipe's evaluable, and the base is told not
 * to reset weights again.
 */
package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.model.SelectClauseImpl;
import net.elsaza.pipes.modules.FallbackToNamed;
import net.elsaza.pipes.simple.Window;
import net.elsaza.pipes.types.CompositeInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Output;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.types.WindowInfo;
import net.elsaza.pipes.util.ConstantHelper;
import net.elsaza.pipes.util.Iterables;
import net.elsaza.pipes.util.MapRow;

@Help(key = "pipe-meta")
@Export("@meta")
public class MetaPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;
    private final SelectClause select;
    private final Window window;

    public MetaPipe(ArgQueue args) throws PipeException {
        // The window argument may be null; decideMeta and toString both check for that.
        this(args.metadata(), args.getSafe(Window.class),
                new SelectClauseImpl(args
                        .scalar(Type.OBJECT)
                        .arraySafe(NamedExpression.class, new FallbackToNamed(Level.SCALAR))));
    }

    public MetaPipe(Metadata metadata, Window window, SelectClause select) throws PipeException {
        super(decideMeta(metadata, window, select), false, new EmptyPipe.MyEvaluable(metadata.type()));
        this.window = window;
        this.select = select;
    }

    private static Metadata decideMeta(Metadata metadata, Window window, SelectClause select) throws PipeException {
        // Select is evaluated here with no event, so it must be at constant level; a non-constant
        // field fails construction with a PipeException.
        PipeException.check(select.realLevel().isAssignableTo(Level.CONSTANT),
                "Meta fields must be stricly constant. Use const() function if needed.");
        metadata = metadata.resetWeights(0L);
        if (window != null) {
            // Same collection as EmptyPipe.decideInfo for a single window: infos for each output,
            // with duplicates dropped in first-seen order.
            Set<WindowInfo> windowInfos = new LinkedHashSet<>();
            for (Output out : metadata.output())
                Iterables.addAll(windowInfos, window.info(out));
            metadata = metadata.withWindow(new CompositeInfo(new ArrayList<>(windowInfos)));
        }
        // Copying keeps the existing custom entries. A select field whose name matches an existing
        // key replaces that key's value, and entries stay in LinkedHashMap insertion order.
        LinkedHashMap<String, Object> custom = new LinkedHashMap<>(metadata.custom());
        custom.putAll(new MapRow(
                new RowFields(select.info()),
                (Row) ConstantHelper.evaluate((Expression) select)));
        metadata = metadata.withCustom(custom);
        return metadata;
    }

    @Override
    public String toString() {
        // A non-empty select and a window render as "@meta", then a space and the select, then a
        // space and the window; empty parts are left out.
        return "@meta" + (select.size() > 0 ? " " + select : "") + (window != null ? " " + window : "");
    }
}
