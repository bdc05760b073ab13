package net.elsaza.pipes;

/**
 * Walks the properties an expression reads. Each call returns the visitor for the value it
 * produced, so a chain such as a->b is reported as b read inside a.
 */
public interface PropertyVisitor {
    /** Ignores everything; returned where there is nothing left to report to. */
    PropertyVisitor EMPTY = new PropertyVisitor() {
        @Override
        public PropertyVisitor property(Property<?> property) {
            return this;
        }

        @Override
        public PropertyVisitor anyProperty() {
            return this;
        }

        @Override
        public PropertyVisitor unknown(Object obj) {
            return this;
        }

        @Override
        public PropertyVisitor newScope() {
            return this;
        }

        @Override
        public PropertyVisitor newChildScope() {
            return this;
        }
    };

    PropertyVisitor property(Property<?> property);

    /** The whole current object is read. */
    PropertyVisitor anyProperty();

    PropertyVisitor unknown(Object obj);

    /** A visitor for a value that was computed, not read from the current object. */
    PropertyVisitor newScope();

    PropertyVisitor newChildScope();

    /**
     * Visits an expression compiled in a child source. Its scope holds this visitor as its object,
     * which is where ^hat inside the expression reports.
     */
    static PropertyVisitor visitChildScope(Scope scope, PropertyVisitor visitor, Expression<?> expr) {
        return expr.visit(new Scope(scope, visitor), visitor.newChildScope());
    }

    static PropertyVisitor visitChildScope(Scope scope, PropertyVisitor visitor, SeqEvaluable expr) {
        return expr.visit(new Scope(scope, visitor), visitor.newChildScope());
    }
}
