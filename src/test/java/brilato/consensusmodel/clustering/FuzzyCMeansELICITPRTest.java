package brilato.consensusmodel.clustering;

import brilato.consensusmodel.cluster.ClusterELICITPR;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.elicit.ELICIT;
import brilato.elicit.ELICITPR;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FuzzyCMeansELICITPRTest {

    private static final FuzzySet DOMAIN = new FuzzySet(7);
    private static final String[] ALTERNATIVES = {"x1", "x2"};
    private static final String[] EXPERTS = {"e1", "e2", "e3", "e4", "e5", "e6"};

    /** An expert's relation where x1 is preferred to x2 with the envelope (a, b, c, d) / 6 */
    private static ELICITPR expert(double a, double b, double c, double d) {
        double[][] cells = {{2, 3, 3, 4}, {a, b, c, d}, {6 - d, 6 - c, 6 - b, 6 - a}, {2, 3, 3, 4}};
        ELICIT[][] values = new ELICIT[2][2];
        for (int i = 0; i < 4; i++) {
            double[] limits = cells[i].clone();
            for (int p = 0; p < 4; p++) {
                limits[p] /= 6;
            }
            values[i / 2][i % 2] = new ELICIT(DOMAIN);
            values[i / 2][i % 2].createRelation(new TrapezoidalFunction(limits));
        }
        ELICITPR relation = new ELICITPR(2);
        relation.setDomain(DOMAIN);
        relation.setPreferences(values);
        return relation;
    }

    @Test
    void separatesTwoGroupsAndKeepsThePreviousClustersOrder() {
        // e1, e2 and e4 prefer x1; e3, e5 and e6 prefer x2. Both start centroids (e1 and e4) lie in the first group.
        ELICITPR[] preferences = {expert(5, 6, 6, 6), expert(4, 5, 5, 6), expert(0, 0, 0, 1),
                expert(4, 5, 6, 6), expert(0, 1, 1, 2), expert(0, 0, 1, 2)};
        List<ClusterELICITPR> clusters = FuzzyCMeansELICITPR.doClusteringFuzzyCMeansClusterForEachAlternative(
                ALTERNATIVES, EXPERTS, preferences, null, 1f);
        assertEquals(2, clusters.size());
        List<Integer> first = clusters.get(0).getExperts();
        List<Integer> second = clusters.get(1).getExperts();
        assertEquals(first.contains(0) ? List.of(0, 1, 3) : List.of(2, 4, 5), first);
        assertEquals(first.contains(0) ? List.of(2, 4, 5) : List.of(0, 1, 3), second);
        assertEquals(1, clusters.get(1).getId());
        assertEquals("(s3, 0.00)", clusters.get(0).getCentroid()[0][0].toString());

        // Started from the clusters in the other order, the ids follow that order
        List<ClusterELICITPR> swapped = FuzzyCMeansELICITPR.doClusteringFuzzyCMeansClusterForEachAlternative(
                ALTERNATIVES, EXPERTS, preferences, List.of(clusters.get(1), clusters.get(0)), 1f);
        assertEquals(second, swapped.get(0).getExperts());
        assertEquals(first, swapped.get(1).getExperts());
    }
}
