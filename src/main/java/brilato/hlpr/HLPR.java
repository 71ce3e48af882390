/*
 * Keeps one expert's square matrix of hesitant linguistic valuations and the linguistic domain
 * they use; cell (i, j) is read straight from the array handed to the constructor, which is stored
 * without copying.
 */
package brilato.hlpr;

import brilato.domain.fuzzyset.FuzzySet;
import brilato.hlpr.valuation.HesitantLinguisticValuation;

/**
 * Hesitant linguistic preference relation of one expert over the alternatives.
 */
public class HLPR {

    private final FuzzySet domain;
    private final HesitantLinguisticValuation[][] valuations;

    public HLPR(FuzzySet domain, HesitantLinguisticValuation[][] valuations) {
        this.domain = domain;
        this.valuations = valuations;
    }

    public FuzzySet getDomain() {
        return domain;
    }

    public HesitantLinguisticValuation getHesitantLinguisticValuation(int i, int j) {
        return valuations[i][j];
    }
}
