/*
 * Holds a square matrix of ELICIT values over the alternatives, where cell (l, k) is the
 * assessment of l against k, and plugs it into the Structure contract. Consensus code reads cells
 * through getValue, merges several experts' relations with groupPreferences, takes centroids for
 * display and deep-copies relations with clone. Cells are filled either all at once through
 * setPreferences or pairwise through setValueSymmetrically, which keeps (k, l) the reciprocal of
 * (l, k). groupPreferences labels its result with the domain of the relation it is called on, so
 * that domain must be set first.
 */
package brilato.elicit;

import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.structure.Structure;

/**
 * Preference relation whose assessments are ELICIT values.
 */
public class ELICITPR extends Structure {

    /**
     * Fixed at construction; obtainVisualizeValues and clone loop up to this count rather than the
     * array length, so a matrix given to setPreferences has to be at least this size in both
     * directions.
     */
    private final int numberOfAlternatives;
    private ELICIT[][] preferences;

    public ELICITPR(int numberOfAlternatives) {
        this.numberOfAlternatives = numberOfAlternatives;
        // Every cell starts null, and obtainVisualizeValues and clone dereference every cell, so
        // all cells must be filled before either is called.
        this.preferences = new ELICIT[numberOfAlternatives][numberOfAlternatives];
    }

    public void setPreferences(ELICIT[][] preferences) {
        // Keeps the caller's array itself, so later writes through either reference are seen by
        // both.
        this.preferences = preferences;
    }

    public ELICIT getELICITValuation(int l, int k) {
        return preferences[l][k];
    }

    @Override
    public Object getValue(Object... indices) {
        // Expects exactly two Integer indices (l, k); any other type fails the cast.
        return getELICITValuation((Integer) indices[0], (Integer) indices[1]);
    }

    /**
     * Stores the value at (l, k) and its reciprocal, with the envelope (1-d, 1-c, 1-b, 1-a), at (k, l).
     */
    public void setValueSymmetrically(int l, int k, ELICIT value) {
        double[] limits = value.getBeta().getLimits();
        ELICIT reciprocal = new ELICIT(value.getDomain());
        // Mirrors the envelope around 1/2 and swaps its ends, e.g. (3, 4, 6, 6)/6 ("at least s4")
        // gives (0, 0, 2, 3)/6 ("at most s2").
        reciprocal.createRelation(new TrapezoidalFunction(new double[]{1 - limits[3], 1 - limits[2], 1 - limits[1], 1 - limits[0]}));
        preferences[l][k] = value;
        preferences[k][l] = reciprocal;
    }

    /**
     * The collective relation: in each cell, the ELICIT value of the mean of the experts' envelopes.
     */
    @Override
    public Structure groupPreferences(int numberOfExperts, int numberOfAlternatives, int numberOfCriteria, Structure[] preferences) {
        // Each cell is the mean of the experts' envelopes, e.g. (3, 4, 6, 6)/6 and (1, 2, 2, 3)/6
        // sum to (4, 6, 8, 9)/6 and halve to (2, 3, 4, 4.5)/6.
        ELICIT[][] collective = new ELICIT[numberOfAlternatives][numberOfAlternatives];
        for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
                // The sum starts from the all-zero trapezoid, so adding the first expert's
                // envelope yields exactly that envelope.
                TrapezoidalFunction sum = new TrapezoidalFunction(new double[4]);
                for (int e = 0; e < numberOfExperts; e++) {
                    sum = sum.addition(((ELICITPR) preferences[e]).getELICITValuation(l, k).getBeta());
                }
                collective[l][k] = new ELICIT(domain);
                collective[l][k].createRelation(sum.divisionScalar(numberOfExperts));
            }
        }
        ELICITPR result = new ELICITPR(numberOfAlternatives);
        result.setDomain(domain);
        result.setPreferences(collective);
        return result;
    }

    /**
     * The centroid of each cell's envelope.
     */
    @Override
    public Float[][] obtainVisualizeValues() {
        Float[][] values = new Float[numberOfAlternatives][numberOfAlternatives];
        for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
                // One float per cell, the centroid of its envelope, including the diagonal.
                values[l][k] = (float) preferences[l][k].getBeta().centroid();
            }
        }
        return values;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ELICITPR copy = (ELICITPR) super.clone();
        // super.clone shares the preferences array, so fresh rows and cloned cells are built;
        // without this, in-place edits to an original cell would show in the copy.
        copy.preferences = new ELICIT[numberOfAlternatives][];
        for (int l = 0; l < numberOfAlternatives; l++) {
            copy.preferences[l] = new ELICIT[numberOfAlternatives];
            for (int k = 0; k < numberOfAlternatives; k++) {
                copy.preferences[l][k] = preferences[l][k].clone();
            }
        }
        return copy;
    }
}
