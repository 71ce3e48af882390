package brilato.elicit;

import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.twotuple.TwoTuple;

/**
 * ELICIT value: a comparative linguistic expression whose terms are 2-tuples, together with its
 * trapezoidal fuzzy number beta. It is a primary label, a unary relation on a term, or "between" two terms.
 */
public class ELICIT implements Cloneable {

    private static final double TOLERANCE = 1e-6;

    private final FuzzySet domain;
    private TwoTuple label;
    private EUnaryRelationType unaryRelation;
    private TwoTuple term;
    private TwoTuple lowerTerm;
    private TwoTuple upperTerm;
    private TrapezoidalFunction beta;

    public ELICIT(FuzzySet domain) {
        this.domain = domain;
    }

    public FuzzySet getDomain() {
        return domain;
    }

    public boolean isPrimary() {
        return label != null;
    }

    public boolean isUnary() {
        return unaryRelation != null;
    }

    public EUnaryRelationType getUnaryRelation() {
        return unaryRelation;
    }

    public TwoTuple getTwoTupleLabel() {
        return label;
    }

    public TwoTuple getTwoTupleTerm() {
        return term;
    }

    public TwoTuple getTwoTupleLowerTerm() {
        return lowerTerm;
    }

    public TwoTuple getTwoTupleUpperTerm() {
        return upperTerm;
    }

    public TrapezoidalFunction getBeta() {
        return beta;
    }

    /**
     * Makes this value the primary label given, dropping any relation or terms.
     */
    public void setTwoTupleLabel(TwoTuple label) {
        this.label = label;
        unaryRelation = null;
        term = null;
        lowerTerm = null;
        upperTerm = null;
    }

    public void setTwoTupleLabel(int pos) {
        setTwoTupleLabel(new TwoTuple(domain, pos));
    }

    /**
     * Sets beta to the trapezoid and the expression that it represents, read from its limits b and c.
     */
    public void createRelation(TrapezoidalFunction trapezoid) {
        double g = domain.getLabelSet().getCardinality() - 1;
        double b = trapezoid.getLimits()[1];
        double c = trapezoid.getLimits()[2];
        // Drops the previous expression before the new one is set
        setTwoTupleLabel(null);
        if (Math.abs(b - c) < TOLERANCE) {
            label = new TwoTuple(domain, b * g);
        } else if (Math.abs(b) < TOLERANCE) {
            unaryRelation = EUnaryRelationType.AtMost;
            term = new TwoTuple(domain, c * g);
        } else if (Math.abs(c - 1) < TOLERANCE) {
            unaryRelation = EUnaryRelationType.AtLeast;
            term = new TwoTuple(domain, b * g);
        } else {
            lowerTerm = new TwoTuple(domain, b * g);
            upperTerm = new TwoTuple(domain, c * g);
        }
        beta = trapezoid;
    }

    /**
     * The trapezoid of the current expression, clipped to [0, 1]. It does not change beta.
     */
    public TrapezoidalFunction calculateFuzzyEnvelope() {
        double g = domain.getLabelSet().getCardinality() - 1;
        double[] points;
        if (isPrimary()) {
            double x = value(label);
            points = new double[]{x - 1, x, x, x + 1};
        } else if (isUnary()) {
            double x = value(term);
            points = switch (unaryRelation) {
                case AtLeast -> new double[]{x - 1, x, g, g};
                case GreaterThan -> new double[]{x, x + 1, g, g};
                case AtMost -> new double[]{0, 0, x, x + 1};
                case LowerThan -> new double[]{0, 0, x - 1, x};
            };
        } else {
            double xl = value(lowerTerm);
            double xu = value(upperTerm);
            points = new double[]{xl - 1, xl, xu, xu + 1};
        }
        for (int i = 0; i < 4; i++) {
            points[i] = Math.max(0, Math.min(1, points[i] / g));
        }
        return new TrapezoidalFunction(points);
    }

    /**
     * Sets beta to the fuzzy envelope of the current expression and returns it.
     */
    public TrapezoidalFunction computeInverse() {
        beta = calculateFuzzyEnvelope();
        return beta;
    }

    private double value(TwoTuple twoTuple) {
        return domain.getLabelSet().getPos(twoTuple.getLabel()) + twoTuple.getAlpha();
    }

    @Override
    public ELICIT clone() {
        try {
            ELICIT copy = (ELICIT) super.clone();
            copy.label = label == null ? null : label.clone();
            copy.term = term == null ? null : term.clone();
            copy.lowerTerm = lowerTerm == null ? null : lowerTerm.clone();
            copy.upperTerm = upperTerm == null ? null : upperTerm.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        if (isPrimary()) {
            return label.toString();
        }
        if (isUnary()) {
            return unaryRelation + " " + term;
        }
        return "between " + lowerTerm + " and " + upperTerm;
    }
}
