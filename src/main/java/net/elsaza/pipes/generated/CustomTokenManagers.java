package net.elsaza.pipes.generated;

import net.elsaza.pipes.ast.SourceLocation;
import net.elsaza.pipes.util.PipesCharStream;

public class CustomTokenManagers {
    public static class Token extends net.elsaza.pipes.generated.Token {
        public int beginPos;
        public int endPos;
    }

    public static class Pipe extends PipeParserCoreTokenManager {
        private final PipesCharStream stream;

        public Pipe(PipesCharStream stream) {
            super(stream);
            this.stream = stream;
        }

        @Override
        protected net.elsaza.pipes.generated.Token jjFillToken() {
            return copyToken(stream, super.jjFillToken());
        }
    }

    public static class Filter extends FilterParserCoreTokenManager {
        private final PipesCharStream stream;

        public Filter(PipesCharStream stream) {
            super(stream);
            this.stream = stream;
        }

        @Override
        protected net.elsaza.pipes.generated.Token jjFillToken() {
            return copyToken(stream, super.jjFillToken());
        }
    }

    public static class Span extends TimeSpanParserCoreTokenManager {
        private final PipesCharStream stream;

        public Span(PipesCharStream stream) {
            super(stream);
            this.stream = stream;
        }

        @Override
        protected net.elsaza.pipes.generated.Token jjFillToken() {
            return copyToken(stream, super.jjFillToken());
        }
    }

    public static SourceLocation toLocation(net.elsaza.pipes.generated.Token token) {
        if (token instanceof Token)
            return new SourceLocation(((Token)token).beginPos, token.beginLine, token.beginColumn);
        return new SourceLocation(0, 1, 1);
    }
    public static SourceLocation toLocationBegin(net.elsaza.pipes.generated.Token token) {
        // Uses the token after the given one, so passing the last consumed token yields where the
        // next token begins.
        return toLocation(token.next);
    }
    public static SourceLocation toLocationEnd(net.elsaza.pipes.generated.Token token) {
        // The offset is one past endPos while line and column stay at the token's end, so the
        // location points just after the token rather than at its last character.
        if (token instanceof Token)
            return new SourceLocation(((Token)token).endPos + 1, token.endLine, token.endColumn);
        return new SourceLocation(0, 1, 1);
    }
    public static SourceLocation toLocationPoint(net.elsaza.pipes.generated.Token token) {
        // Unlike toLocationEnd, this keeps endPos unchanged.
        if (token instanceof Token)
            return new SourceLocation(((Token)token).endPos, token.endLine, token.endColumn);
        return new SourceLocation(0, 1, 1);
    }

    private static Token copyToken(PipesCharStream stream, net.elsaza.pipes.generated.Token token) {
        Token myToken = new Token();
        // The stream offsets are not stored by the base manager, so they are read here; this must
        // run right after super.jjFillToken, before the stream moves on to the next token.
        myToken.beginPos = stream.getBeginIndex();
        myToken.endPos = stream.getIndex();
        myToken.next = token.next;
        myToken.image = token.image;
        myToken.kind = token.kind;
        myToken.beginColumn = token.beginColumn;
        myToken.beginLine = token.beginLine;
        myToken.endColumn = token.endColumn;
        myToken.endLine = token.endLine;
        myToken.specialToken = token.specialToken;
        return myToken;
    }
}
