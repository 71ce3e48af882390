/*
 * Clusters experts with fuzzy c-means, using one cluster for each alternative. Each expert's
 * relation becomes a matrix of beta trapezoids. Centroids start from the previous clusters or from
 * evenly spaced experts. Memberships and weighted-mean centroids are then recomputed in turn,
 * until no membership moves more than TOLERANCE or MAX_ITERATIONS passes are done. Each expert is
 * then placed in its strongest cluster, and each centroid is turned back into ELICIT values with
 * createRelation.
 */
package brilato.consensusmodel.clustering;

import brilato.consensusmodel.cluster.ClusterELICITPR;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.elicit.ELICIT;
import brilato.elicit.ELICITPR;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Fuzzy c-means clustering of experts by their ELICIT preference relations.
 */
public class FuzzyCMeansELICITPR {

    /** Fuzzifier */
    private static final double M = 2;
    /**
     * Largest change of any membership that still counts as movement between passes.
     */
    private static final double TOLERANCE = 1e-4;
    private static final int MAX_ITERATIONS = 100;

    private FuzzyCMeansELICITPR() {}

    /**
     * Groups the experts into one cluster for each alternative. A point is an expert's matrix of envelopes,
     * and the distance of two matrices is the mean of the cells' trapezoid distances with the given parameter.
     *
     * @param previous clusters whose centroids start the search, or null to start from the experts' relations
     * @return the clusters, with ids 0..c-1 in order; each expert is in the cluster of its largest membership
     */
    public static List<ClusterELICITPR> doClusteringFuzzyCMeansClusterForEachAlternative(String[] alternatives, String[] experts,
            ELICITPR[] preferences, List<ClusterELICITPR> previous, float parameter) {
        // The number of clusters is the number of alternatives, not something derived from the
        // experts.
        int c = alternatives.length;
        int n = experts.length;
        TrapezoidalFunction[][][] points = new TrapezoidalFunction[n][][];
        for (int i = 0; i < n; i++) {
            // Points are built from getBeta, so every ELICIT value needs its beta set beforehand.
            points[i] = envelopes(c, preferences[i]::getELICITValuation);
        }
        TrapezoidalFunction[][][] centroids = new TrapezoidalFunction[c][][];
        for (int j = 0; j < c; j++) {
            // A previous list must hold at least c clusters; a cluster whose centroid is null
            // falls back to an expert's relation.
            ELICIT[][] start = previous != null ? previous.get(j).getCentroid() : null;
            // j * n / c spreads the starting experts: n=10, c=4 picks experts 0, 2, 5, 7. With n=2
            // and c=3 it picks 0, 0, 1, so two centroids start equal.
            centroids[j] = start != null ? envelopes(c, (l, k) -> start[l][k]) : points[j * n / c];
        }

        // Memberships start at zero. Each updated row sums to 1, so the first pass counts as moved
        // whenever there is an expert.
        double[][] memberships = new double[n][c];
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            double[][] updated = memberships(points, centroids, parameter);
            boolean moved = false;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < c; j++) {
                    moved |= Math.abs(updated[i][j] - memberships[i][j]) > TOLERANCE;
                }
            }
            memberships = updated;
            for (int j = 0; j < c; j++) {
                // Centroids are updated before the stop test, so the returned centroids match the
                // final memberships.
                centroids[j] = weightedMean(points, memberships, j, centroids[j]);
            }
            if (!moved) {
                break;
            }
        }

        List<List<Integer>> members = new ArrayList<>();
        for (int j = 0; j < c; j++) {
            members.add(new ArrayList<>());
        }
        for (int i = 0; i < n; i++) {
            // Ties go to the lowest cluster index, and a cluster can end up with no experts.
            int best = 0;
            for (int k = 1; k < c; k++) {
                if (memberships[i][k] > memberships[i][best]) {
                    best = k;
                }
            }
            members.get(best).add(i);
        }
        // The domain comes from the first expert, so preferences must not be empty.
        FuzzySet domain = preferences[0].getDomain();
        List<ClusterELICITPR> clusters = new ArrayList<>();
        for (int j = 0; j < c; j++) {
            ELICIT[][] centroid = new ELICIT[centroids[j].length][centroids[j].length];
            for (int l = 0; l < centroid.length; l++) {
                for (int k = 0; k < centroid.length; k++) {
                    centroid[l][k] = new ELICIT(domain);
                    // createRelation sets beta to the centroid trapezoid and picks the expression
                    // from its b and c limits.
                    centroid[l][k].createRelation(centroids[j][l][k]);
                }
            }
            clusters.add(new ClusterELICITPR(j, members.get(j), centroid, domain));
        }
        return clusters;
    }

    private static TrapezoidalFunction[][] envelopes(int size, BiFunction<Integer, Integer, ELICIT> cell) {
        TrapezoidalFunction[][] envelopes = new TrapezoidalFunction[size][size];
        for (int l = 0; l < size; l++) {
            for (int k = 0; k < size; k++) {
                envelopes[l][k] = cell.apply(l, k).getBeta();
            }
        }
        return envelopes;
    }

    private static double distance(TrapezoidalFunction[][] x, TrapezoidalFunction[][] y, double parameter) {
        double sum = 0;
        for (int l = 0; l < x.length; l++) {
            for (int k = 0; k < x.length; k++) {
                sum += x[l][k].distance(y[l][k], parameter);
            }
        }
        // The mean runs over all c * c cells, the diagonal included.
        return sum / (x.length * x.length);
    }

    /**
     * u_ij = 1 / sum_k (d_ij / d_ik)^(2/(m-1)); an expert at distance 0 of a centroid belongs to it alone.
     */
    private static double[][] memberships(TrapezoidalFunction[][][] points, TrapezoidalFunction[][][] centroids, double parameter) {
        double[][] memberships = new double[points.length][centroids.length];
        for (int i = 0; i < points.length; i++) {
            double[] distances = new double[centroids.length];
            int zero = -1;
            for (int j = 0; j < centroids.length; j++) {
                // Example with m = 2 (exponent 2): distances 1 and 3 give u1 = 1 / (1 + (1/3)^2) =
                // 0.9 and u2 = 1 / (9 + 1) = 0.1.
                distances[j] = distance(points[i], centroids[j], parameter);
                // Only the first centroid at distance 0 gets membership 1, even when several
                // coincide with the expert.
                if (distances[j] == 0 && zero < 0) {
                    zero = j;
                }
            }
            for (int j = 0; j < centroids.length; j++) {
                if (zero >= 0) {
                    memberships[i][j] = j == zero ? 1 : 0;
                } else {
                    double sum = 0;
                    for (int k = 0; k < centroids.length; k++) {
                        sum += Math.pow(distances[j] / distances[k], 2 / (M - 1));
                    }
                    memberships[i][j] = 1 / sum;
                }
            }
        }
        return memberships;
    }

    /**
     * The u^m-weighted mean of the experts' limits, cell by cell; the old centroid when no expert has weight.
     */
    private static TrapezoidalFunction[][] weightedMean(TrapezoidalFunction[][][] points, double[][] memberships, int j,
            TrapezoidalFunction[][] old) {
        double[] weights = new double[points.length];
        double total = 0;
        for (int i = 0; i < points.length; i++) {
            // Weights are u^2. The total is 0 only when every expert has membership 0 in this
            // cluster, which the zero-distance rule can cause.
            weights[i] = Math.pow(memberships[i][j], M);
            total += weights[i];
        }
        if (total == 0) {
            return old;
        }
        int size = old.length;
        TrapezoidalFunction[][] mean = new TrapezoidalFunction[size][size];
        for (int l = 0; l < size; l++) {
            for (int k = 0; k < size; k++) {
                double[] limits = new double[4];
                for (int i = 0; i < points.length; i++) {
                    double[] point = points[i][l][k].getLimits();
                    for (int p = 0; p < 4; p++) {
                        // Weights are normalised, so each limit is a convex combination of the
                        // experts' limits and the order a <= b <= c <= d is kept.
                        limits[p] += weights[i] / total * point[p];
                    }
                }
                mean[l][k] = new TrapezoidalFunction(limits);
            }
        }
        return mean;
    }
}
