package brilato.consensusmodel;

import brilato.cm.CM;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.domain.fuzzyset.labelset.LabelSet;
import brilato.hlpr.valuation.HesitantLinguisticValuation;

/**
 * Computations shared by the consensus models.
 */
public class ConsensusEngine {

    private ConsensusEngine() {}

    /**
     * Fuzzy envelope of a hesitant valuation: (a, b) of its lowest label and (c, d) of its highest label.
     */
    public static TrapezoidalFunction calculateFuzzyEnvelope(FuzzySet domain, HesitantLinguisticValuation valuation) {
        LabelSet labels = domain.getLabelSet();
        double[] lower = labels.getLabel(valuation.getLower()).getSemantic().getLimits();
        double[] upper = labels.getLabel(valuation.getUpper()).getSemantic().getLimits();
        return new TrapezoidalFunction(new double[]{lower[0], lower[1], upper[2], upper[3]});
    }

    /**
     * Consensus of each alternative: the mean of its row of the consensus matrix, the diagonal left out.
     */
    public static Float[] computeAlternativesConsensus(int numberOfAlternatives, CM cm) {
        Float[] consensus = new Float[numberOfAlternatives];
        for (int l = 0; l < numberOfAlternatives; l++) {
            float sum = 0;
            for (int k = 0; k < numberOfAlternatives; k++) {
                if (k != l) {
                    sum += cm.getValue(l, k);
                }
            }
            consensus[l] = sum / (numberOfAlternatives - 1);
        }
        return consensus;
    }

    /**
     * Overall consensus: the mean of the alternatives' consensus.
     */
    public static Float consensusBasedOnAlternativesConsensus(int numberOfAlternatives, Float[] consensusAlternatives) {
        float sum = 0;
        for (int l = 0; l < numberOfAlternatives; l++) {
            sum += consensusAlternatives[l];
        }
        return sum / numberOfAlternatives;
    }
}
