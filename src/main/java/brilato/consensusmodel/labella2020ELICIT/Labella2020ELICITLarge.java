/*
 * Runs a consensus process in which each expert's hesitant linguistic preference relation is
 * turned into an ELICIT relation, and the experts are grouped through FuzzyCMeansELICITPR. Each
 * expert relation is kept in preferencesAux, with the collective in the extra last slot. Each
 * consensus computation turns the expert cells into trapezoidal functions, averages pairwise
 * expert similarities into a consensus matrix, and derives per-alternative and overall degrees.
 * While the overall degree cr is below mu, consensusRound advises whole clusters when cr is below
 * delta and single experts otherwise. It shifts the chosen ELICIT cells up or down by a fixed
 * amount and then reclusters. Rounds repeat while cr stays below mu and the round counter is under
 * h_max.
 */
package brilato.consensusmodel.labella2020ELICIT;

import brilato.cm.CM;
import brilato.consensusmodel.ConsensusEngine;
import brilato.consensusmodel.ConsensusModel;
import brilato.consensusmodel.EChangeType;
import brilato.consensusmodel.cluster.ClusterELICITPR;
import brilato.consensusmodel.clustering.FuzzyCMeansELICITPR;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.domain.fuzzyset.labelset.LabelSet;
import brilato.elicit.ELICIT;
import brilato.elicit.ELICITPR;
import brilato.hlpr.HLPR;
import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.hlpr.valuation.HesitantLinguisticValuation;
import brilato.structure.Structure;
import brilato.structure.pair.Pair;
import brilato.twotuple.TwoTuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Labella2020ELICITLarge.java <br><br>
 *
 * <b>File:</b>         	brilato.consensusmodel.labella2020ELICIT.Labella2020ELICITLarge.java <br>
 * <b>Description:</b>  	Consensus reaching process for large groups with preferences expressed as ELICIT information,
 *                      	where the experts are grouped in clusters <br><br>
 */

public class Labella2020ELICITLarge extends ConsensusModel {

	/* CONSTANTS */
	/**
	 * Constant that stores the name of the consensus model
	 */
	private static final String CONSENSUS_MODEL_NAME = "Labella et al. (2020-ELICIT)";
	/**
	 * Constant that stores the change degree to which the linguistic labels change
	 */
	private static final float CHANGE_DEGREE = 0.85f;
	/**
	 * Constant that stores the name of the consensus parameter
	 */
	private static final String MU = "mu";
	/**
	 * Constant that stores the name of the parameter that chooses between group and individual advice
	 */
	private static final String DELTA = "delta";
	/**
	 * Constant that stores the name of the maximum round parameter
	 */
	private static final String MAX_ROUNDS = "h_max";
	/**
	 * Constant that stores the name of the epsilon parameter
	 */
	private static final String EPSILON = "epsilon";

	/* VARIABLES */
	
	private ArrayList<TrapezoidalFunction[][]> trapezoidalPreferences;
	/**
	 * One matrix per cluster, in the order of postClusters, holding the similarity of that
	 * cluster's centroid to the trapezoidal collective for each cell.
	 */
	private ArrayList<Float[][]> proximityMatrices;
	/**
	 * Keyed by each expert pair (i, t) with i below t; only off-diagonal cells are filled,
	 * mirrored across the diagonal, so the diagonal stays null.
	 */
	private Map<Pair<Integer, Integer>, Float[][]> similarityMatrices;
	
	/**
	 * Stores a copy of the preference relations of each expert, without the collective preference
	 */
	private ELICITPR[] preferencesWithoutCollective;
	
	/**
	 * Stores the values for the preference relations of each expert, but with an additional position with the collective
	 * preferences
	 */
	private Structure[] preferencesAux;
	/**
	 * Stores the resulting clusters from the clustering
	 */
	private List<ClusterELICITPR> postClusters;
	
	/* Consensus matrix */
	private CM cm;
	/**
	 * Stores the consensus information for each alternative
	 */
	private Float[] consensusAlternatives;
	
	/**
	 * Trapezoidal collective rebuilt from the cluster centroids each round; proximity and change
	 * direction are measured against this rather than against the ELICIT collective in
	 * preferencesAux.
	 */
	private TrapezoidalFunction[][] collective;
	/**
	 * Stores the number of advices received by each expert
	 */
	private int[] advises;

	/**
	 * Stores the number of modifications proposed in every round
	 */
	private int numberOfChanges;

	/* Parameters */
	/**
	 * Maximum number of rounds
	 */
	private Integer h_max;
	
	/**
	 * Current round
	 */
	private Integer round;
	
	/**
	 * Consensus Degree
	 */
	private Float cr;
	/**
	 * Individual and Group conflict resolution parameter. If the consensus is less than this, it is solved from the collective level, otherwise it is solved from
	 * the individual level
	 */
	private Float delta;
	/**
	 * Consensus threshold
	 */
	private Float mu;
	/**
	 * Tolerance on the difference with the collective below which no change is advised
	 */
	private Float epsilon;

	@Override
	protected void setModelConfiguration() {
	}
	@Override
	protected void obtainConfigurationValues() {
		// The four parameters are cast directly, so the configuration must hold a Float for mu,
		// delta and epsilon and an Integer for h_max.
		mu = (Float)configuration.getValue(MU);
		delta = (Float)configuration.getValue(DELTA);
		h_max = (Integer)configuration.getValue(MAX_ROUNDS);
		epsilon = (Float)configuration.getValue(EPSILON);
		postClusters = new LinkedList<>();
		preferencesWithoutCollective = new ELICITPR[numberOfExperts];
		round = 0;
		numberOfChanges = 0;
		advises = null;
		// Order matters: the ELICIT relations must exist before they are cloned into
		// preferencesWithoutCollective.
		initializeAdvises();
		initializeELICITPreferences();
		computePreferencesWithoutCollective();
	}

	private void initializeELICITPreferences() {
		// This local array shadows the field and has one extra slot; that slot stays null here and
		// is excluded from the group computation by copyOfRange.
		Structure[] preferencesAux = new Structure[numberOfExperts+1];
		for (int k = 0 ; k < numberOfExperts ; k++) {
			HLPR hlpr = (HLPR) preferences[k];
			/*
			 * ELICIT preference relation definition
			 */
			ELICIT[][] elicit_preference = new ELICIT[numberOfAlternatives][numberOfAlternatives];
			/**
			 * For each row of the preferences matrix
			 */
			for ( int i = 0; i < numberOfAlternatives ; i++ ) {
				/**
				 * For each column of the preferences matrix
				 */
				for ( int j=0 ; j < numberOfAlternatives ; j++ ) {
					/*
					 * An ELICIT instance is generated for each <a(i),a(j)> pair
					 */
					HesitantLinguisticValuation hlv = hlpr.getHesitantLinguisticValuation(i,j);
					ELICIT elicitValuation = new ELICIT(hlv.getDomain());
					// Each hesitant valuation is replaced by an ELICIT relation created from its
					// fuzzy envelope over the same domain.
					elicitValuation.createRelation(ConsensusEngine.calculateFuzzyEnvelope(hlv.getDomain(), hlv));
					elicit_preference[i][j] = elicitValuation;
				}
			}
			/**
			 * ELICITPR instance
			 */
			ELICITPR elicitPR = new ELICITPR(numberOfAlternatives);
			elicitPR.setDomain(hlpr.getDomain());
			elicitPR.setPreferences(elicit_preference);
			preferencesAux[k] = elicitPR;
		}
		Structure collective = preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria, Arrays.copyOfRange(preferencesAux,0,preferencesAux.length-1));
		// The field receives the expert relations joined with this collective; later code treats
		// the last index as the collective.
		this.preferencesAux = clonePreferencesUnion(preferencesAux, collective);
	}
	
	/**
	 * Snapshots each expert relation, leaving out the collective slot, so that clustering works on
	 * clones rather than on the live relations that makeChanges edits. If cloning fails, the stack
	 * trace is printed and that slot keeps its previous value, which is null on the first call.
	 */
	private void computePreferencesWithoutCollective () {
		for (int i=0; i<numberOfExperts; i++)
			try {
				preferencesWithoutCollective[i] = (ELICITPR) preferencesAux[i].clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
	}

	/**
	 * One counter per expert, sized by experts.length, all starting at zero.
	 */
	private void initializeAdvises () {
		advises = new int[experts.length];
		for (int i = 0; i < advises.length; i++)
			advises[i] = 0;
	}
	
	/**
	 * Saves the information of the clusters created in the PreConsensus round
	 */
	protected void preFirstSaveRoundResults() {
		// Builds a separate union with a freshly grouped collective for the saved round, before
		// computeConsensusDegree refreshes the collective slot in preferencesAux.
		Structure[] auxPreferences = clonePreferencesUnion(preferencesAux, preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria, Arrays.copyOfRange(preferencesAux,0,preferencesAux.length-1)));
		// The clustering runs on the cloned expert relations with parameter 1.0.
		postClusters = generateClusters(alternatives, experts, preferencesWithoutCollective, 1.0f);
		// cr must be computed here because it is saved with the round and also reported as the
		// initial consensus degree.
		computeConsensusDegree();
		preSaveRoundResult(1, auxPreferences, obtainVisualizeValues(), cr);
		// Attaches the clusters to the last entry of roundsResults, where generateClusters looks
		// for the previous partition.
		roundsResults.get(roundsResults.size()-1).put(ERoundResult.clusters, postClusters);
		result.put(EResultElements.initial_consensus_degree, cr);
		result.put(EResultElements.maxround, h_max);
		result.put(EResultElements.consensus_threshold, mu);
		result.put(EResultElements.consensus_model, CONSENSUS_MODEL_NAME);
		
	}
	
	/* CLUSTERING */
	 /**
     * Generate the experts clusters based on preferences
     * @param alternatives list of alternatives
     * @param experts list of experts
     * @param preferences list of preferences 
     * @param parameter clustering parameter
     * @return a list of clusters
     */
    private List<ClusterELICITPR> generateClusters( String[] alternatives, String[] experts, ELICITPR[] preferences, float parameter ) {

    	 // With no saved rounds, the clustering receives no earlier clusters; otherwise it is
    	 // given the clusters stored with the last round entry.
    	 return this.roundsResults.isEmpty()
                 ? FuzzyCMeansELICITPR.doClusteringFuzzyCMeansClusterForEachAlternative(alternatives, experts, preferences, null, parameter)
                 : FuzzyCMeansELICITPR.doClusteringFuzzyCMeansClusterForEachAlternative(alternatives, experts, preferences,(List<ClusterELICITPR>)this.roundsResults.get(this.roundsResults.size()-1).get(ERoundResult.clusters), parameter);
             }
    
    
	/* CONSENSUS DEGREE */
	
	private void computeConsensusDegree () {
        // Order matters: similarities need the trapezoidal matrices, the consensus matrix needs
        // the similarities, and the per-alternative and overall degrees follow from the matrix.
        // The collective is regrouped last, from the expert slots only.
        transformValuationIntoTrapezoidalFunctions();
        computeSimilarityMatrices();
        computeConsensusMatrix();
        computeConsensusAlternatives();
        computeOverallConsensusDegree();
        computeCollective();
    }

    /*
        Transforms every ELICIT valuation of each expert into its trapezoidal fuzzy number
     */
    private void transformValuationIntoTrapezoidalFunctions() {
        // Only the expert slots are converted; the last slot holds the collective.
        Structure[] auxPreferences = Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1);
        trapezoidalPreferences = new ArrayList<>();
        for (Structure elicitPR : auxPreferences) {
            TrapezoidalFunction[][] trapezoidalMatrix = new TrapezoidalFunction[numberOfAlternatives][numberOfAlternatives];
            for (int l = 0; l < numberOfAlternatives; l++) {
                for (int j = 0; j < numberOfAlternatives; j++) {
                    ELICIT elicit = (((ELICITPR) elicitPR).getELICITValuation(l, j));
                    // A cell uses its stored beta trapezoid when there is one and otherwise the
                    // trapezoid returned by computeInverse; the same choice is made wherever an
                    // ELICIT is turned into a trapezoid.
                    if (elicit.getBeta() != null) {
                        trapezoidalMatrix[l][j] = elicit.getBeta();
                    } else {
                        trapezoidalMatrix[l][j] = elicit.computeInverse();
                    }
                }
            }
            trapezoidalPreferences.add(trapezoidalMatrix);
        }
    }

    private void computeSimilarityMatrices() {
        similarityMatrices = new LinkedHashMap<>();
        // Every unordered expert pair is visited once, so n experts give n(n-1)/2 matrices; 4
        // experts give 6.
        for (int i = 0; i < numberOfExperts-1; i++) {
            for (int t = i+1; t < numberOfExperts; t++) {
                Float[][] similarityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
                Pair<Integer, Integer> pairExperts = new Pair<>(i,t);
                // Only the upper triangle is computed and copied to the lower one, so each matrix
                // is symmetric and its diagonal cells stay null.
                for (int l = 0; l < numberOfAlternatives-1; l++) {
                    for (int k = l+1; k < numberOfAlternatives; k++) {
                        Float similarityValue = computeSimilarity(trapezoidalPreferences.get(i)[l][k],trapezoidalPreferences.get(t)[l][k]);
                        similarityMatrix[l][k] = similarityValue;
                        similarityMatrix[k][l] = similarityValue;
                    }
                }
                similarityMatrices.put(pairExperts, similarityMatrix);
            }
        }
    }

    /**
     * Similarity is one minus the distance returned by TrapezoidalFunction.distance with argument
     * 1, so a distance of 0.2 gives 0.8.
     */
    private Float computeSimilarity(TrapezoidalFunction trp1, TrapezoidalFunction trp2) {
        return (float) (1 - trp1.distance(trp2,1));
    }

    private void computeConsensusMatrix() {
        // One list is reused for every cell and cleared before each use.
        List<Float> sim = new LinkedList<>();
          cm = new CM(numberOfAlternatives);
        for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
                sim.clear();
                if (l != k) {
                    // Each off-diagonal cell gathers that cell's similarity from every expert pair
                    // and stores their mean; diagonal cells are fixed at 1.
                    for (Pair<Integer, Integer> pairExperts : similarityMatrices.keySet()) {
                        sim.add(similarityMatrices.get(pairExperts)[l][k]);
                    }
                    cm.setValue(l, k, (aggregateSIMValues(sim)));
                } else {
                    cm.setValue(l, k, 1f);
                }
            }
        }
    }

    /**
     * Plain arithmetic mean: similarities 0.9, 0.6 and 0.75 sum to 2.25, which gives 0.75.
     */
    private Float aggregateSIMValues (List<Float> sim) {
        Float arithmeticMean = 0f;
        for (Float simValue: sim) {
            arithmeticMean = arithmeticMean + simValue;
        }
        return arithmeticMean / sim.size();
    }
    
    private void computeConsensusAlternatives() {   
        // ConsensusEngine derives the per-alternative consensus from the consensus matrix;
        // identifyAlternativesToChange compares these values with mu.
        consensusAlternatives = ConsensusEngine.computeAlternativesConsensus(numberOfAlternatives, cm);
    }
    
    private void computeOverallConsensusDegree() {
        // The overall degree is rounded to four decimals: 0.73456 becomes 7345.6, rounds to 7346
        // and divides back to 0.7346. The cast to float happens before the division, so this is
        // not integer division.
        cr = (float)Math.round(ConsensusEngine.consensusBasedOnAlternativesConsensus(numberOfAlternatives, consensusAlternatives) * 10000) / 10000;
    }

    private void computeCollective() {
        // Replaces the collective slot with a group relation computed from the current expert
        // slots only, so it follows any advice already applied.
        preferencesAux[preferencesAux.length-1] = preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria, Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length-1));
    }

    /* CONSENSUS ROUND */
	/**
	 * Stores values of the current round
	 */
	protected void preSaveRoundResults() {
		// round counts completed advice rounds from zero, so the saved round number is one higher.
		preSaveRoundResult(round+1, preferencesAux, obtainVisualizeValues(), cr);
		roundsResults.get(roundsResults.size()-1).put(ERoundResult.clusters, postClusters);
	}
	protected void consensusRound() {
		// Advice counts are cleared first, so a round that already reaches mu saves no advice.
		advises = null;
		computeConsensusDegree();
		// The trapezoidal collective is built from postClusters of the previous clustering, so
		// clusters must exist before the first round.
		computeTrapezoidalCollective();
		// Advice is given only while cr is below mu: below delta it targets whole clusters,
		// otherwise single experts. With mu 0.8 and delta 0.6, cr 0.5 gives group advice, cr 0.7
		// individual advice and cr 0.85 no advice.
		if (cr < mu) {
			if (cr < delta)
				groupAdviceGeneration();
			else
				individualAdviceGeneration ();
			// After the expert relations change they are cloned again and reclustered; round
			// advances only in this branch.
			computePreferencesWithoutCollective();
			postClusters = generateClusters(alternatives, experts, preferencesWithoutCollective, 1.0f);
			round++;
		}
	}

    /**
     * Each off-diagonal cell starts from the all-zero trapezoid, adds the trapezoid of every
     * cluster centroid and divides by the number of clusters, which gives their mean; three
     * clusters add three trapezoids and divide by 3.
     */
    private void computeTrapezoidalCollective() {
        collective = new TrapezoidalFunction[numberOfAlternatives][numberOfAlternatives];
        for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
                if (l != k) {
                    collective[l][k] = new TrapezoidalFunction(new double[]{0d, 0d, 0d, 0d});
                    for (ClusterELICITPR cluster : postClusters) {
                        ELICIT elicit = cluster.getCentroid()[l][k];
                        TrapezoidalFunction envelope;
                        if (elicit.getBeta() != null) {
                            envelope = elicit.getBeta();
                        } else {
                            envelope = elicit.computeInverse();
                        }
                        collective[l][k] = collective[l][k].addition(envelope);
                    }
                    collective[l][k] = collective[l][k].divisionScalar(postClusters.size());
                } else {
                    // This needs at least one cluster. The diagonal takes the label at
                    // (cardinality+1)/2 with integer division, so 5 labels give getLabel(3).
                    LabelSet labels = postClusters.get(0).getDomain().getLabelSet();
                    collective[l][k] = labels.getLabel((labels.getCardinality()+1)/2).getSemantic();
                }
            }
        }
    }

	/* GROUP ADVISE GENERATION METHODS */
	/**
	 * Method that calculates the changes that each expert must make in their PR
	 */
	private void groupAdviceGeneration () {
        // Both advice paths need fresh proximity matrices against the current trapezoidal
        // collective before any change is chosen.
        computeProximityMatrices();
        computeGroupChanges();
	}
    private void individualAdviceGeneration(){
        computeProximityMatrices();
        computeIndividualChanges();
    }
    /**
     * Proximity covers every cell, diagonal included, and the list index is the cluster's position
     * in postClusters.
     */
    private void computeProximityMatrices() {
        proximityMatrices = new ArrayList<>();
        for (int i = 0; i < postClusters.size(); i++) {
            Float[][] proximityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
            for (int l = 0; l < numberOfAlternatives; l++) {
                for (int k = 0; k < numberOfAlternatives; k++) {
                    ELICIT elicit = postClusters.get(i).getCentroid()[l][k];
                    if (elicit.getBeta() != null) {
                        proximityMatrix[l][k] = computeSimilarity(elicit.getBeta(), collective[l][k]);
                    } else {
                        proximityMatrix[l][k] = computeSimilarity(elicit.computeInverse(), collective[l][k]);
                    }
                }
            }
            proximityMatrices.add(proximityMatrix);
        }
    }

    /**
     * The changes are applied to preferencesAux first; the per-expert advice counts are then taken
     * from the same direction array.
     */
    private void computeGroupChanges() {
        Map<Integer, List<Pair<Integer, Integer>>> groupsToChange = identifyChangesToDoByGroup();
        EChangeType[][][] changesDirection = computeGroupChangesDirection(groupsToChange);
        makeChanges(changesDirection);
        computeNumberOfAdvises(changesDirection);
    }

    /**
     * Stores as an entry the id of the cluster (KEY) and as a value a pair containing the id of the alternatives (VALUE)
     * that must be modified
     * @return returns the alternatives that must be modified in each group
     */
    private Map<Integer, List<Pair<Integer, Integer>>> identifyChangesToDoByGroup() {
	    Map<Integer, List<Pair<Integer, Integer>>> changes = new HashMap<>();
	    List<Integer> alternativesToChange = identifyAlternativesToChange ();
        Float[][] overallProximityMatrix = computeOverallProximityValues();
	    for (ClusterELICITPR cluster: this.postClusters) {
	        for (int alt : alternativesToChange) {
                for (int j = 0; j < numberOfAlternatives; j++) {
                    // Only pairs with j above alt are checked, and a cluster is flagged for a pair
                    // when its proximity is below the mean proximity over all clusters. With
                    // alternatives 0 and 2 below mu among 4, a cluster can be flagged at (0,1),
                    // (0,2), (0,3) and (2,3). The lookup by getId assumes that cluster ids match
                    // positions in postClusters.
                    if (j > alt && proximityMatrices.get(cluster.getId())[alt][j] < overallProximityMatrix[alt][j]) {
                        Pair<Integer, Integer> pair = new Pair<>(alt, j);
                        // A cluster's list is created on its first flagged pair, so clusters with
                        // no flagged pair are absent from the map.
                        if (changes.get(cluster.getId()) == null) {
                            List<Pair<Integer, Integer>> pairsAlternatives = new LinkedList<>();
                            pairsAlternatives.add(pair);
                            changes.put(cluster.getId(), pairsAlternatives);
                        } else {
                            List<Pair<Integer, Integer>> pairsAlternatives = changes.get(cluster.getId());
                            pairsAlternatives.add(pair);
                        }
                    }
                }
            }
        }
	    return changes;
    }

	/**
	 * Method that identifies the alternatives that need to be encouraged to change in each round
	 * @return the list of the positions of the alternatives whose consensus is below the threshold
	 */
	private List<Integer> identifyAlternativesToChange () {
		List<Integer> alternativesToChange = new LinkedList<>();
		for ( int l = 0 ; l < numberOfAlternatives ; l++  ) {
			Float consensusAlternative = consensusAlternatives[l];
			/** Checks if the consensus value is below the threshold (mu) */
			if ( consensusAlternative < mu ) {
				// The comparison is strict, so an alternative whose consensus equals mu is left
				// out.
				alternativesToChange.add(l);
			}
		}
		return alternativesToChange;
	}

    /**
     * Each cell is the mean of that cell across all cluster proximity matrices; proximities 0.7
     * and 0.9 from two clusters give 0.8. This mean is the threshold for both group and individual
     * advice.
     */
    private Float[][] computeOverallProximityValues() {
        Float[][] overallProximityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
        for (int l = 0; l < numberOfAlternatives; l++) {
            for (int j = 0; j < numberOfAlternatives; j++) {
                float acum = 0;
                for (int u = 0; u < postClusters.size(); u++) {
                    Float [][] proximityMatrix = proximityMatrices.get(u);
                    acum = acum + proximityMatrix[l][j];
                }
                overallProximityMatrix[l][j] = acum/postClusters.size();
            }
        }
        return overallProximityMatrix;
    }
	
	private EChangeType[][][] computeGroupChangesDirection(Map<Integer, List<Pair<Integer, Integer>>> groupsToChange) {
        // The array starts with every cell at NotChange and numberOfChanges at zero.
        EChangeType[][][] result = initializeChanges ();
        for (Integer group: groupsToChange.keySet()) {
            List<Pair<Integer, Integer>> pairAlternativesToChange = groupsToChange.get(group);
            for (Pair<Integer, Integer> pairAlternatives : pairAlternativesToChange) {
                int a1 = pairAlternatives.getLeft();
                int a2 = pairAlternatives.getRight();
                // Here the map key, a cluster id, is used as a position in postClusters.
                ELICIT elicit = postClusters.get(group).getCentroid()[a1][a2];
                Float difference;
                if (elicit.getBeta() != null) {
                    // The direction compares defuzzified values, centroid minus collective. With
                    // epsilon 0.05, a difference of -0.2 marks Increase, 0.2 marks Decrease and
                    // 0.03 leaves the cell unchanged.
                    difference = (float)(elicit.getBeta().getSimpleDefuzzifiedValue()-collective[a1][a2].getSimpleDefuzzifiedValue());
                } else {
                    difference = (float)(elicit.computeInverse().getSimpleDefuzzifiedValue()-collective[a1][a2].getSimpleDefuzzifiedValue());
                }
                if (difference < -epsilon) {
                    // The direction applies to every expert in the cluster, and each expert counts
                    // as a separate change.
                    for (Integer exp: postClusters.get(group).getExperts()) {
                        result[exp][a1][a2] = EChangeType.Increase;
                        numberOfChanges++;
                    }
                } else if (difference > epsilon) {
                    for (Integer exp : postClusters.get(group).getExperts()) {
                        result[exp][a1][a2] = EChangeType.Decrease;
                        numberOfChanges++;
                    }
                }
            }
        }
        return result;
    }

    private EChangeType[][][] initializeChanges () {
        EChangeType[][][] result = new EChangeType[numberOfExperts][numberOfAlternatives][numberOfAlternatives];
        for (int i = 0; i < numberOfExperts; i++) {
            for (int l = 0; l < numberOfAlternatives; l++) {
                for (int k = 0; k < numberOfAlternatives; k++) {
                    result[i][l][k] = EChangeType.NotChange;
                }
            }
        }
        // The counter must be reset here, because makeChanges asks for as many amounts as
        // numberOfChanges.
        numberOfChanges = 0;
        return result;
    }

    private void makeChanges(EChangeType[][][] changes) {
        // getNChanges is asked for one amount per counted change. The amounts are used in expert,
        // row, column order, one for each cell not marked NotChange.
        double[] changesToMake = getNChanges(numberOfChanges);
        int currentChange = 0;
        for (int i = 0 ; i < numberOfExperts ; i++) {
            for (int l = 0 ; l < numberOfAlternatives ; l++) {
                for (int k = 0 ; k < numberOfAlternatives ; k++) {
                    if (l != k) {
                        EChangeType change = changes[i][l][k];
                        if (change != EChangeType.NotChange) {
                            float changeAmount = (float) changesToMake[currentChange++];
                            // A zero amount leaves that cell untouched but still uses up its
                            // entry.
                            if (changeAmount != 0.0f) {
                                // The ELICIT is adjusted by increaseCase or decreaseCase and
                                // written back through setValueSymmetrically.
                                ELICIT value = (ELICIT) preferencesAux[i].getValue(l, k);
                                if (change == EChangeType.Increase)
                                    value = increaseCase(value);
                                else if (change == EChangeType.Decrease)
                                    value = decreaseCase(value);
                                ((ELICITPR) preferencesAux[i]).setValueSymmetrically(l, k, value);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Counts, for each expert, the cells whose direction is not NotChange.
     */
    private void computeNumberOfAdvises(EChangeType[][][] changesDirection) {
        advises = new int[numberOfExperts];
        for (int i = 0; i < numberOfExperts; i++) {
            advises[i] = 0;
            for (int l = 0; l < numberOfAlternatives; l++) {
                for (int k = 0; k < numberOfAlternatives; k++) {
                    if (changesDirection[i][l][k] !=  EChangeType.NotChange) {
                        advises[i] = advises[i] +1;
                    }
                }
            }
        }
    }

    private void computeIndividualChanges() {
        // Same pipeline as the group path, but targets and directions are chosen per expert
        // instead of per cluster.
        Map<Integer, List<Pair<Integer, Integer>>> changesToDo = identifyChangesToDoByIndividual();
        EChangeType[][][] changesDirection = computeIndividualChangesDirection(changesToDo);
	    makeChanges(changesDirection);
        computeNumberOfAdvises(changesDirection);
    }

    /* INDIVIDUAL ADVISE GENERATION METHODS */

    /**
     * Stores as an entry the id of the expert (KEY) and as a value a pair containing the id of the alternatives (VALUE)
     * that must be modified
     * @return returns the alternatives that must be modified by each expert
     */
    private Map<Integer, List<Pair<Integer, Integer>>> identifyChangesToDoByIndividual(){
        List<Integer> alternativesToChange = identifyAlternativesToChange ();
        Float[][] overallProximityMatrix = computeOverallProximityValues();
        Map<Integer, List<Pair<Integer, Integer>>> expertsToChange = new HashMap<>();
        for (ClusterELICITPR cluster: this.postClusters) {
            for (Integer exp: cluster.getExperts()) {
                for (int alt: alternativesToChange) {
                    for (int j = 0; j < numberOfAlternatives; j++) {
                        // Only pairs with alt above j are checked, the opposite triangle to the
                        // group path. An expert is flagged when its similarity to the collective
                        // is at most the mean cluster proximity for that cell.
                        if (alt > j) {
                            // trapezoidalPreferences is indexed by expert position, in the same
                            // order as preferencesAux.
                            Float similarity = computeSimilarity(collective[alt][j],trapezoidalPreferences.get(exp)[alt][j]);
                            if (similarity <= overallProximityMatrix[alt][j]) {
                                if (expertsToChange.get(exp) == null) {
                                    List<Pair<Integer, Integer>> pairAlternativesToChangeByExpert = new LinkedList<>();
                                    pairAlternativesToChangeByExpert.add(new Pair<>(alt, j));
                                    expertsToChange.put(exp, pairAlternativesToChangeByExpert);
                                } else {
                                    expertsToChange.get(exp).add(new Pair<>(alt, j));
                                }
                            }
                        }
                    }
                }
            }
        }
        return expertsToChange;
    }

    private EChangeType[][][] computeIndividualChangesDirection(Map<Integer, List<Pair<Integer, Integer>>> expertsToChange) {
        EChangeType[][][] result = initializeIndividualChanges ();
        for (Integer i: expertsToChange.keySet()) {
            List<Pair<Integer, Integer>> pairAlternativesToChange = expertsToChange.get(i);
            for (int l = 0; l < numberOfAlternatives; l++) {
                for (int k = 0; k < numberOfAlternatives; k++) {
                    if (l != k) {
                        Pair<Integer, Integer> pairAlternatives = new Pair<>(l, k);
                        // Matching uses List.contains with a new Pair, so it depends on how Pair
                        // defines equality.
                        if (pairAlternativesToChange.contains(pairAlternatives)) {
                            // The difference is the expert's defuzzified value minus the
                            // collective's, with the same epsilon band as the group path: below
                            // -epsilon asks for Increase and above epsilon for Decrease.
                            Float difference = (float)((float)trapezoidalPreferences.get(i)[l][k].getSimpleDefuzzifiedValue() - collective[l][k].getSimpleDefuzzifiedValue());
                            if (difference < -epsilon) {
                                result[i][l][k] = EChangeType.Increase;
                                numberOfChanges++;
                            } else if (difference > epsilon) {
                                result[i][l][k] = EChangeType.Decrease;
                                numberOfChanges++;
                            } else if (-epsilon <= difference && difference <= epsilon) {
                                result[i][l][k] = EChangeType.NotChange;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same reset as initializeChanges, numberOfChanges included.
     */
    private EChangeType[][][] initializeIndividualChanges () {
        EChangeType[][][] result = new EChangeType[numberOfExperts][numberOfAlternatives][numberOfAlternatives];
        for (int i = 0; i < numberOfExperts; i++) {
            for (int l = 0; l < numberOfAlternatives; l++) {
                for (int k = 0; k < numberOfAlternatives; k++) {
                    result[i][l][k] = EChangeType.NotChange;
                }
            }
        }
        numberOfChanges = 0;
        return result;
    }

    /**
     * Raises one ELICIT by CHANGE_DEGREE according to its shape, acting on its two-tuples, and
     * returns the same object.
     */
    private ELICIT increaseCase(ELICIT elicit) {

        FuzzySet domain = elicit.getDomain();

        if ( elicit.isPrimary() ) {

            TwoTuple label =  elicit.getTwoTupleLabel();
            // The value passed to calculateDelta is the label position plus alpha plus 0.85, so a
            // label at position 2 with alpha 0.1 passes 2.95.
            label.calculateDelta(label.getAlpha()+CHANGE_DEGREE+domain.getLabelSet().getPos(label.getLabel()));

        } else if ( elicit.isUnary() ) {

            TwoTuple term = elicit.getTwoTupleTerm();
            term.calculateDelta(term.getAlpha()+CHANGE_DEGREE+domain.getLabelSet().getPos(term.getLabel()));
            // The midpoint is (cardinality-1)/2 with integer division, so 7 labels give 3. For
            // AtLeast the term is copied to the label only while its position is below the
            // midpoint; for any other relation, only while it is above. The position is read after
            // calculateDelta.
            if(elicit.getUnaryRelation().equals(EUnaryRelationType.AtLeast)){
                if(domain.getLabelSet().getPos(term.getLabel()) < (domain.getLabelSet().getCardinality()-1)/2){
                    elicit.setTwoTupleLabel(term);
                }
            } else {
                if(domain.getLabelSet().getPos(term.getLabel()) > (domain.getLabelSet().getCardinality()-1)/2){
                    elicit.setTwoTupleLabel(term);
                }
            }

        } else {

            TwoTuple lowerTerm = elicit.getTwoTupleLowerTerm();
            TwoTuple upperTerm = elicit.getTwoTupleUpperTerm();
            // Only the lower term is raised; if it then compares above the upper term, it is set
            // as the label.
            lowerTerm.calculateDelta(lowerTerm.getAlpha()+CHANGE_DEGREE+domain.getLabelSet().getPos(lowerTerm.getLabel()));
            if(lowerTerm.compareTo(upperTerm)>0){
                elicit.setTwoTupleLabel(lowerTerm);
            }

        }

        elicit.computeInverse();

        return elicit;
    }

    /**
     * Mirror of increaseCase: each shape is lowered by CHANGE_DEGREE instead of raised.
     */
    private ELICIT decreaseCase(ELICIT elicit) {

        FuzzySet domain = elicit.getDomain();

        if ( elicit.isPrimary() ) {

            TwoTuple label =  elicit.getTwoTupleLabel();
            // A label at position 2 with alpha 0.1 passes 1.25 to calculateDelta.
            label.calculateDelta(label.getAlpha()-CHANGE_DEGREE+domain.getLabelSet().getPos(label.getLabel()));

        } else if ( elicit.isUnary() ) {

            TwoTuple term = elicit.getTwoTupleTerm();
            term.calculateDelta(term.getAlpha()-CHANGE_DEGREE+domain.getLabelSet().getPos(term.getLabel()));
            // Same midpoint test as increaseCase, so the unary branch differs from it only in the
            // sign of the shift.
            if(elicit.getUnaryRelation().equals(EUnaryRelationType.AtLeast)){
                if(domain.getLabelSet().getPos(term.getLabel()) < (domain.getLabelSet().getCardinality()-1)/2){
                    elicit.setTwoTupleLabel(term);
                }
            } else {
                if(domain.getLabelSet().getPos(term.getLabel()) > (domain.getLabelSet().getCardinality()-1)/2){
                    elicit.setTwoTupleLabel(term);
                }
            }

        } else {

            TwoTuple lowerTerm = elicit.getTwoTupleLowerTerm();
            TwoTuple upperTerm = elicit.getTwoTupleUpperTerm();

            // Only the upper term is lowered; if it then compares below the lower term, it is set
            // as the label.
            upperTerm.calculateDelta(upperTerm.getAlpha()-CHANGE_DEGREE+domain.getLabelSet().getPos(upperTerm.getLabel()));
            if(upperTerm.compareTo(lowerTerm)<0){
                elicit.setTwoTupleLabel(upperTerm);
            }

        }

        elicit.computeInverse();

        return elicit;
    }


    protected void posSaveRoundResults() {
        // Consensus is recomputed after the advice, so the saved cr and collective match the
        // edited relations.
        computeConsensusDegree();
        posSaveRoundResult(preferencesAux, obtainVisualizeValues(), cr, advises, preferencesAux[preferencesAux.length-1]);
    }

    protected boolean mustBeCarriedOutAnotherRound() {
        // Another round runs only while consensus is below mu and fewer than h_max advice rounds
        // have run; with h_max 10, reaching round 10 stops the process.
        if ((cr < mu &&  round < h_max)) {
            return true;
        }
        return false;
    }

    /**
	 * Obtains the float arrays of each evaluation matrix for the collective and all the experts
	 * @return array of Float arrays
	 */
	protected Float[][][] obtainVisualizeValues() {
		// A fresh collective is grouped from the expert slots for display, instead of reading the
		// stored last slot.
		Structure[] auxPreferences = clonePreferencesUnion(preferencesAux, preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria, Arrays.copyOfRange(preferencesAux,0,preferencesAux.length-1)));
		// Indices 0 to numberOfExperts-1 hold the experts and the last index holds the collective.
		Float[][][] preferencesGroupVisualization = new Float[numberOfExperts+1][numberOfAlternatives][numberOfAlternatives];
		for (int i = 0 ; i<numberOfExperts+1 ; i++)
			preferencesGroupVisualization[i] = auxPreferences[i].obtainVisualizeValues();
		return preferencesGroupVisualization;
	}
	
	
	protected void saveExecutionResults () {
		// The final relations, collective slot included, are written back into the configuration
		// under the key preferences.
		configuration.setValue("preferences", preferencesAux);
		/* We save the process values */
		result.put(EResultElements.number_of_rounds_required, round);
		result.put(EResultElements.consensus_degree_achieved, cr);	
	}
}
