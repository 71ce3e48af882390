package brilato.twotuple;

import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.labelset.Label;

import java.util.Locale;

/**
 * Linguistic 2-tuple (s_i, alpha) over a FuzzySet, with alpha in [-0.5, 0.5).
 */
public class TwoTuple implements Cloneable, Comparable<TwoTuple> {

    private final FuzzySet domain;
    private Label label;
    private double alpha;

    public TwoTuple(FuzzySet domain, double beta) {
        this.domain = domain;
        calculateDelta(beta);
    }

    /**
     * Sets the 2-tuple that represents beta, clamped to [0, g].
     */
    public void calculateDelta(double beta) {
        double g = domain.getLabelSet().getCardinality() - 1;
        beta = Math.max(0, Math.min(g, beta));
        int pos = (int) Math.round(beta);
        label = domain.getLabelSet().getLabel(pos);
        alpha = beta - pos;
    }

    public Label getLabel() {
        return label;
    }

    public double getAlpha() {
        return alpha;
    }

    /**
     * Moves the 2-tuple to the label at pos and keeps its alpha.
     */
    public void setLabel(int pos) {
        label = domain.getLabelSet().getLabel(pos);
    }

    /**
     * Numeric value pos + alpha of the 2-tuple.
     */
    private double value() {
        return domain.getLabelSet().getPos(label) + alpha;
    }

    @Override
    public int compareTo(TwoTuple other) {
        return Double.compare(value(), other.value());
    }

    @Override
    public TwoTuple clone() {
        try {
            return (TwoTuple) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Rounded first, so that a tiny negative alpha prints as 0.00
        return String.format(Locale.ROOT, "(%s, %.2f)", label.getName(), Math.round(alpha * 100) / 100.0);
    }
}
