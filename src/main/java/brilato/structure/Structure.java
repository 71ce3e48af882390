package brilato.structure;

import brilato.domain.fuzzyset.FuzzySet;

/**
 * Preference structure of one expert (or of the group) over a linguistic domain.
 */
public abstract class Structure implements Cloneable {

    protected FuzzySet domain;

    public FuzzySet getDomain() {
        return domain;
    }

    public void setDomain(FuzzySet domain) {
        this.domain = domain;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The value stored at the given indices.
     */
    public abstract Object getValue(Object... indices);

    /**
     * The collective structure of the given experts' preferences.
     */
    public abstract Structure groupPreferences(int numberOfExperts, int numberOfAlternatives, int numberOfCriteria, Structure[] preferences);

    /**
     * Numeric values of the structure, for display.
     */
    public abstract Float[][] obtainVisualizeValues();
}
