package brilato.hlpr.valuation;

import brilato.domain.fuzzyset.FuzzySet;

/**
 * Comparative linguistic expression, kept as the hesitant set of consecutive labels {s_lower..s_upper}.
 */
public class HesitantLinguisticValuation {

    private final FuzzySet domain;
    private final int lower;
    private final int upper;

    /**
     * A primary label (lower == upper) or "between s_lower and s_upper".
     */
    public HesitantLinguisticValuation(FuzzySet domain, int lower, int upper) {
        this.domain = domain;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * A unary relation on the label s_term.
     */
    public HesitantLinguisticValuation(FuzzySet domain, EUnaryRelationType relation, int term) {
        this.domain = domain;
        int g = domain.getLabelSet().getCardinality() - 1;
        switch (relation) {
            case AtLeast -> { lower = term; upper = g; }
            case GreaterThan -> { lower = term + 1; upper = g; }
            case AtMost -> { lower = 0; upper = term; }
            default -> { lower = 0; upper = term - 1; }
        }
    }

    public FuzzySet getDomain() {
        return domain;
    }

    public int getLower() {
        return lower;
    }

    public int getUpper() {
        return upper;
    }
}
