/*
 * Tests two ConsensusEngine steps on a seven-label domain: turning each kind of comparative
 * linguistic expression into its fuzzy envelope, and deriving per-alternative and overall
 * consensus from a consensus matrix.
 */
package brilato.consensusmodel;

import brilato.cm.CM;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.hlpr.valuation.HesitantLinguisticValuation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ConsensusEngineTest {

    private static final FuzzySet DOMAIN = new FuzzySet(7);

    /**
     * Expected limits are given in sixths because the seven labels sit at i/6, so label s3 is (2,
     * 3, 3, 4)/6.
     */
    private static void assertEnvelope(HesitantLinguisticValuation valuation, double... sixths) {
        double[] expected = new double[4];
        for (int i = 0; i < 4; i++) {
            expected[i] = sixths[i] / 6;
        }
        assertArrayEquals(expected, ConsensusEngine.calculateFuzzyEnvelope(DOMAIN, valuation).getLimits(), 1e-9);
    }

    @Test
    void envelopeOfEachComparativeExpression() {
        assertEnvelope(new HesitantLinguisticValuation(DOMAIN, 3, 3), 2, 3, 3, 4);
        assertEnvelope(new HesitantLinguisticValuation(DOMAIN, 0, 0), 0, 0, 0, 1);
        assertEnvelope(new HesitantLinguisticValuation(DOMAIN, 1, 3), 0, 1, 3, 4);
        // "At least s4" covers s4..s6, so its envelope rises from 3/6 and stays at 1 up to 6/6;
        // "lower than s2" covers s0..s1 and gives (0, 0, 1, 2)/6.
        assertEnvelope(new HesitantLinguisticValuation(DOMAIN, EUnaryRelationType.AtLeast, 4), 3, 4, 6, 6);
        assertEnvelope(new HesitantLinguisticValuation(DOMAIN, EUnaryRelationType.GreaterThan, 4), 4, 5, 6, 6);
        assertEnvelope(new HesitantLinguisticValuation(DOMAIN, EUnaryRelationType.AtMost, 2), 0, 0, 2, 3);
        assertEnvelope(new HesitantLinguisticValuation(DOMAIN, EUnaryRelationType.LowerThan, 2), 0, 0, 1, 2);
    }

    @Test
    void consensusOfAlternativesLeavesTheDiagonalOutAndOverallIsTheirMean() {
        float[][] values = {{1f, 0.8f, 0.6f}, {0.8f, 1f, 0.4f}, {0.6f, 0.4f, 1f}};
        CM cm = new CM(3);
        for (int l = 0; l < 3; l++) {
            for (int k = 0; k < 3; k++) {
                cm.setValue(l, k, values[l][k]);
            }
        }
        // Each alternative gets the mean of its row without the diagonal: row 0 is (0.8 + 0.6)/2 =
        // 0.7, row 1 is 0.6, row 2 is 0.5, and the overall degree is (0.7 + 0.6 + 0.5)/3 = 0.6;
        // counting the diagonal 1s would raise every figure.
        Float[] alternatives = ConsensusEngine.computeAlternativesConsensus(3, cm);
        assertArrayEquals(new float[]{0.7f, 0.6f, 0.5f}, new float[]{alternatives[0], alternatives[1], alternatives[2]}, 1e-6f);
        assertEquals(0.6f, ConsensusEngine.consensusBasedOnAlternativesConsensus(3, alternatives), 1e-6);
    }
}
