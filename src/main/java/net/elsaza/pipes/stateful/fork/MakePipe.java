/*
 * Declares the functions that combine several pipes into one, either as a union or as one of four
 * joins. declare reads leading string constants from the argument queue as join field names, takes
 * the remaining arguments as pipes, and hands both to the subclass's makePipe. Each subclass
 * supplies only its name suffix and the pipe it builds. The join variants differ only in the left
 * and right flags they pass to JoinPipe.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Documentation;

public abstract class MakePipe implements Function {
    private static final long serialVersionUID = 1L;

    /**
     * A single pipe is returned unchanged and any field names are ignored; zero pipes fail before
     * any subclass is called.
     */
    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        String[] fields = getFields(queue);
        Pipe[] pipes = queue.array(Pipe.class);
        PipeException.check(pipes.length > 0, "Must pass at least one pipe.");
        if (pipes.length == 1)
            return pipes[0];

        return makePipe(queue.context(), fields, pipes);
    }

    /**
     * Reads string constants until the queue is empty or getSafe yields null, so the field names
     * are taken before the pipes.
     */
    private static String[] getFields(ArgQueue queue) throws PipeException {
        List<String> list = new ArrayList<>();
        while (queue.hasNext()) {
            String field = queue.constantValue(Type.STRING).getSafe();
            if (field == null)
                break;
            list.add(field);
        }
        return list.toArray(new String[0]);
    }

    public abstract String innerName();

    /**
     * Called only with two or more pipes; fields holds the names read ahead of them, which may be
     * none.
     */
    public abstract Pipe makePipe(CompilerContext context, String[] fields, Pipe[] pipes) throws PipeException;

    @Override
    public String name() {
        return "@make" + innerName();
    }

    @Override
    public String description() {
        return name();
    }

    @Override
    public HelpData help() {
        // The help key drops the @ and adds a hyphen, so @makejoin looks up pipe-makejoin.
        return Documentation.current().makeHelp("@make" + innerName(), "pipe-make" + innerName());
    }

    public static class Union extends MakePipe {
        private static final long serialVersionUID = 1L;

        @Override
        public String innerName() {
            return "union";
        }

        @Override
        public Pipe makePipe(CompilerContext context, String[] fields, Pipe[] pipes) throws PipeException {
            // Union ignores the field names.
            return new UnionPipe(context, pipes);
        }
    }

    public static class Join extends MakePipe {
        private static final long serialVersionUID = 1L;

        @Override
        public String innerName() {
            return "join";
        }

        @Override
        public Pipe makePipe(CompilerContext context, String[] fields, Pipe[] pipes) throws PipeException {
            return new JoinPipe(context, false, false, fields, pipes);
        }
    }

    public static class LJoin extends MakePipe {
        private static final long serialVersionUID = 1L;

        @Override
        public String innerName() {
            return "ljoin";
        }

        @Override
        public Pipe makePipe(CompilerContext context, String[] fields, Pipe[] pipes) throws PipeException {
            // Left join: any input after the first may lack a match.
            return new JoinPipe(context, true, false, fields, pipes);
        }
    }

    public static class RJoin extends MakePipe {
        private static final long serialVersionUID = 1L;

        @Override
        public String innerName() {
            return "rjoin";
        }

        @Override
        public Pipe makePipe(CompilerContext context, String[] fields, Pipe[] pipes) throws PipeException {
            // Right join: any input before the last may lack a match.
            return new JoinPipe(context, false, true, fields, pipes);
        }
    }

    public static class LRJoin extends MakePipe {
        private static final long serialVersionUID = 1L;

        @Override
        public String innerName() {
            return "lrjoin";
        }

        @Override
        public Pipe makePipe(CompilerContext context, String[] fields, Pipe[] pipes) throws PipeException {
            // Both flags set: any input may lack a match, as long as at least one input produced
            // the key.
            return new JoinPipe(context, true, true, fields, pipes);
        }
    }
}
