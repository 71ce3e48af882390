/*
 * Holds one cluster: its id, the indices of its experts and its centroid relation of ELICIT values
 * on a domain. The constructor keeps the given list and array as they are, and the getters return
 * them as they are, so changes made through either are shared.
 */
package brilato.consensusmodel.cluster;

import brilato.domain.fuzzyset.FuzzySet;
import brilato.elicit.ELICIT;

import java.util.List;

/**
 * A cluster of experts: their indices and the centroid relation of the cluster, as ELICIT values.
 */
public class ClusterELICITPR {

    private final int id;
    private final List<Integer> experts;
    private final ELICIT[][] centroid;
    private final FuzzySet domain;

    public ClusterELICITPR(int id, List<Integer> experts, ELICIT[][] centroid, FuzzySet domain) {
        this.id = id;
        this.experts = experts;
        this.centroid = centroid;
        this.domain = domain;
    }

    public int getId() {
        return id;
    }

    public List<Integer> getExperts() {
        return experts;
    }

    public ELICIT[][] getCentroid() {
        return centroid;
    }

    public FuzzySet getDomain() {
        return domain;
    }
}
