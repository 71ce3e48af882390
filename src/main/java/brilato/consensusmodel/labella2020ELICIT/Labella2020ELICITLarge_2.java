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
 * Class that implements the consensus process defined in the paper.
 *
 */
public class Labella2020ELICITLarge_2 extends ConsensusModel {
	private static final String CONSENSUS_MODEL_NAME = "Labella et al. (2020-ELICIT)";
	/**
	 * Alpha step used when a value is close to the collective.
	 */
	private static final float CHANGE_DEGREE_TRANSLATION = 0.2f;
	/**
	 * Number of label positions shifted when a value is far from the collective.
	 */
	private static final int CHANGE_DEGREE_LABEL = 3;
	private static final String MU = "mu";
	private static final String DELTA = "delta";
	private static final String MAX_ROUNDS = "h_max";
	private static final String EPSILON = "epsilon";
	
	// Similarity Matrices
	private ArrayList<Float[][]> proximityMatrices;
	private Map<Pair<Integer, Integer>, Float[][]> similarityMatrices;
		
	// Preferences
	private ELICITPR[] preferencesWithoutCollective;
	private Structure[] preferencesAux;
	
	
	// Clusters
	private List<ClusterELICITPR> postClusters;
	
	// Collective Preference
	private CM cm; // Consensus Matrix
	private Float[] consensusAlternatives;
	private ELICITPR collective;
	
	// Advices generated
	private int[] advises;
	private int numberOfChanges;
	
	// Parameters
	private Integer h_max;
	private Integer round;
	private Float cr; // consensus degree
	private Float delta; //threshold to the change from the group advice strategy to the individual advice strategy
	private Float mu; //consensus threshold to finish the model
	private Float epsilon;
	
	
/*
	Overrides
	 */
	@Override
	protected void setModelConfiguration() {
		// No action needed
	}

	/**
	 * Configuration values defined. (mu, delta, h_max and epsilon) are obtained using the {@link #configuration} variable.
	 */
	@Override
	protected void obtainConfigurationValues() {
		// The stored values must be a Float or an Integer as cast here. A value of another type
		// fails the cast, and a null one fails later when compared with cr.
		mu = ((Float) this.configuration.getValue(MU));
		delta = ((Float) this.configuration.getValue(DELTA));
		h_max = ((Integer) this.configuration.getValue(MAX_ROUNDS));
		epsilon = ((Float) this.configuration.getValue(EPSILON));
		
		postClusters = new LinkedList<>();
		
		// Initialize ELICIT Preferences
		preferencesWithoutCollective = new ELICITPR[numberOfExperts];
		
		// Initialize round counter
		round = 0;
		numberOfChanges = 0;
		advises = null;
		// Sized by experts.length here. Later rounds resize it to numberOfExperts in
		// computeNumberOfAdvises.
		initializeAdvises();
		
		// Initialize preferences and round results
		initializeELICITPreferences();
		// Must run after initializeELICITPreferences because it copies from preferencesAux.
		computePreferencesWithoutCollective();
		
	}
	
	// Initializes and includes ELICIT Preferences
	private void initializeELICITPreferences() {
		// One slot per expert plus a final slot for the collective preference. During conversion
		// that last slot is still empty, so it is left out of the grouping below.
		Structure[] preferencesAux = new Structure[numberOfExperts + 1];
		
		// Conversion from HLPR to ELICITPR
		for (int k = 0; k < numberOfExperts; k++) {
			HLPR hlpr = (HLPR) (preferences[k]);
			ELICIT[][] elicit_preference = new ELICIT[numberOfAlternatives][numberOfAlternatives];
			for (int i = 0; i < numberOfAlternatives; i++) {
				for (int j = 0; j < numberOfAlternatives; j++) {
					HesitantLinguisticValuation hlv = hlpr.getHesitantLinguisticValuation(i, j);
					ELICIT elicitValuation = new ELICIT(hlv.getDomain());
					elicitValuation.createRelation(ConsensusEngine.calculateFuzzyEnvelope(hlv.getDomain(), hlv));
					elicit_preference[i][j] = elicitValuation;
				}
			}
			ELICITPR elicitPR = new ELICITPR(numberOfAlternatives);
			elicitPR.setDomain(hlpr.getDomain());
			elicitPR.setPreferences(elicit_preference);
			preferencesAux[k] = elicitPR;
		}
		// Grouping is invoked on the first expert's structure, so at least one expert is required.
		// The range 0..length-1 passes the experts only, never the reserved collective slot.
		Structure collective = (preferencesAux[0])
				.groupPreferences(numberOfExperts, numberOfAlternatives,
						numberOfCriteria, Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1));
		
		// From here on, the last slot of the field is read as the collective; computeCollective
		// rewrites it after every consensus computation.
		this.preferencesAux = clonePreferencesUnion(preferencesAux, collective);
	}

	private void computePreferencesWithoutCollective() {
		for (int i = 0; i < numberOfExperts; i++) {
			try {
				// Copies of the expert entries only, used as clustering input so the collective
				// never takes part in clustering. If a clone fails, the trace is printed and the
				// slot keeps its previous entry, which is null on the first call.
				preferencesWithoutCollective[i] = (ELICITPR) preferencesAux[i].clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Initialize advises array
	private void initializeAdvises() {
		advises = new int[experts.length];
		for (int i = 0; i < advises.length; i++) {
			advises[i] = 0;
		}
	}

	/**
	 * Generic consensus results are included
	 */
	@Override
	protected void preFirstSaveRoundResults() {
		// Obtain the consensus degree
		Structure[] auxPreferences = clonePreferencesUnion(preferencesAux, (preferencesAux[0])
				.groupPreferences(numberOfExperts, numberOfAlternatives,
						numberOfCriteria, Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1)));
		// The expert-only copies are clustered with parameter 1.0 before the consensus degree is
		// computed. The clusters are attached to the round entry just saved.
		postClusters = generateClusters(alternatives, experts, preferencesWithoutCollective, 1.0f);
		computeConsensusDegree();
		preSaveRoundResult(1, auxPreferences, obtainVisualizeValues(), cr);

		// Reads the last entry of roundsResults, so it must stay after the preSaveRoundResult
		// call.
		roundsResults.get(roundsResults.size() - 1).put(ERoundResult.clusters, postClusters);

		// Other elements
		result.put(EResultElements.initial_consensus_degree, cr);
		result.put(EResultElements.maxround, h_max);
		result.put(EResultElements.consensus_threshold, mu);
		result.put(EResultElements.consensus_model, CONSENSUS_MODEL_NAME);
	}

	// Cluster Generation
	private List<ClusterELICITPR> generateClusters(String[] alternatives, String[] experts, ELICITPR[] preferences, float parameter) {
		// On the first call there are no saved rounds, so clustering starts without previous
		// clusters. Afterwards the clusters stored with the last round are passed in.
		return roundsResults.isEmpty() ?
				FuzzyCMeansELICITPR.doClusteringFuzzyCMeansClusterForEachAlternative(alternatives, experts,
				preferences, null, parameter
		) :
				FuzzyCMeansELICITPR.doClusteringFuzzyCMeansClusterForEachAlternative(alternatives, experts,
				preferences, (List<ClusterELICITPR>) roundsResults.get(roundsResults.size() - 1).get(ERoundResult.clusters), parameter);
	}

	// Consensus Degree is calculated
	private void computeConsensusDegree() {
		// Order matters: each step reads the field the previous one wrote, similarity matrices
		// then cm then per-alternative consensus then cr. The collective is refreshed last, from
		// the current expert preferences.
		computeSimilarityMatrices();
		computeConsensusMatrix();
		computeConsensusAlternatives();
		computeOverallConsensusDegree();

		computeCollective();
	}
	
	/*
	Similarity matrices are
	Compute.
	 */
	private void computeSimilarityMatrices() {
		similarityMatrices = new LinkedHashMap<>();
		// One matrix per unordered expert pair (i, t) with i < t; 4 experts give 6 matrices. With
		// a single expert the map stays empty, and the mean in aggregateSIMValues becomes 0f/0 =
		// NaN.
		for (int i = 0; i < numberOfExperts - 1; i++) {
			for (int t = i + 1; t < numberOfExperts; t++) {
				Float[][] similarityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
				Pair<Integer, Integer> pairExperts = new Pair<Integer, Integer>(i, t);
				// Only the upper triangle is computed and then mirrored. The diagonal stays null
				// and is never read, because computeConsensusMatrix sets it to 1.0.
				for (int l = 0; l < numberOfAlternatives - 1; l++) {
					for (int k = l + 1; k < numberOfAlternatives; k++) {
						ELICIT expert1ELICIT = ((ELICITPR) preferencesAux[i]).getELICITValuation(l, k);
						ELICIT expert2ELICIT = ((ELICITPR) preferencesAux[t]).getELICITValuation(l, k);
						Float similarityValue = computeSimilarity(expert1ELICIT.getBeta(), expert2ELICIT.getBeta());
						similarityMatrix[l][k] = similarityValue;
						similarityMatrix[k][l] = similarityValue;
					}
				}
				similarityMatrices.put(pairExperts, similarityMatrix);
			}
		}
	}
	
	// Similitude between trapezoidal functions
	private Float computeSimilarity(TrapezoidalFunction trp1, TrapezoidalFunction trp2) {
		// Similarity is one minus the distance between the two trapezoids; a distance of 0.25
		// gives 0.75.
		return (float) (1 - trp1.distance(trp2, 1.0));
	}
	
	
	/*
	Consensus matrix is
	Compute.
	 */
	private void computeConsensusMatrix() {
		List<Float> sim = new LinkedList<>();
		cm = new CM(numberOfAlternatives);

		for (int l = 0; l < numberOfAlternatives; l++) {
			for (int k = 0; k < numberOfAlternatives; k++) {
				sim.clear();
				if (l != k) {
					for (Pair<Integer, Integer> pairExperts : similarityMatrices.keySet()) {
						sim.add((similarityMatrices.get(pairExperts))[l][k]);
					}
					cm.setValue(l, k, aggregateSIMValues(sim));
				} else {
					cm.setValue(l, k, 1.0f);
				}
			}
		}

	}
	
	// Aggregate SIM values
	private Float aggregateSIMValues(List<Float> sim) {
		Float arithmeticMean = 0f;
		for (Float simValue : sim)
			arithmeticMean += simValue;
		// Plain mean over all expert pairs; 0.8, 0.6 and 1.0 give 0.8.
		return arithmeticMean / sim.size();
	}
	
	/*
	Consensus values are obtained
	per alternative.
	 */
	private void computeConsensusAlternatives() {
		consensusAlternatives = ConsensusEngine.computeAlternativesConsensus(numberOfAlternatives, cm);
	}
	
	/*
	Overall consensus degree is obtained.
	 */
	private void computeOverallConsensusDegree() {
		// Rounded to four decimals, so 0.87654 becomes 8765 / 10000 = 0.8765.
		cr = Math.round(ConsensusEngine.consensusBasedOnAlternativesConsensus
				(numberOfAlternatives, consensusAlternatives) * 10000f) / 10000f;
	}
	
	/*
	Collective preferences are obtained.
	 */
	private void computeCollective() {
		collective = (ELICITPR) preferencesAux[0]
				.groupPreferences(numberOfExperts, numberOfAlternatives,
						numberOfCriteria, Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1));
		this.preferencesAux[preferencesAux.length - 1] = collective;
	}

	@Override
	protected void preSaveRoundResults() {
		preSaveRoundResult(round + 1, preferencesAux, obtainVisualizeValues(), cr);
		roundsResults.get(roundsResults.size() - 1).put(ERoundResult.clusters, this.postClusters);
	}
	
	/*
	Consensus round begins. The first step is to obtain
	the consensus level. If this is less than the minimum
	required, it passes to generate the appropriate advice
	according to the consensus level.
	 */
	@Override
	protected void consensusRound() {
		// Cleared each round. When cr already reaches mu no advice is produced, and
		// posSaveRoundResults receives null.
		advises = null;
		computeConsensusDegree();
		// Changes are applied only below mu. Below delta the whole cluster is advised; between
		// delta and mu experts are advised one by one.
		if (cr < mu) {
			// Depending on the consensus level, a number of changes are applied
			if (cr < delta)
				groupAdviceGeneration();
			else
				individualAdviceGeneration();
			// The expert-only copies are refreshed after the changes so the new clusters reflect
			// the modified preferences.
			computePreferencesWithoutCollective();
			postClusters = generateClusters(alternatives, experts, preferencesWithoutCollective, 1.0f);

			// round counts only the rounds in which changes were applied; it is the counter
			// compared against h_max.
			round++;
		}

	}
	
	/*
	Advisors are defined in the group advice strategy
	 */
	private void groupAdviceGeneration() {
		computeProximityMatrices(); // Proximity matrices are obtained
		computeGroupChanges();  // Changes are obtained and made
	}
	
	/*
	Proximity matrices are calculated for each cluster
	 */
	private void computeProximityMatrices() {
		proximityMatrices = new ArrayList<>();
		for (int i = 0; i < postClusters.size(); i++) {
			Float[][] proximityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
			for (int l = 0; l < numberOfAlternatives - 1; l++) {
				for (int k = l + 1; k < numberOfAlternatives; k++) {
					// proximityMatrices is indexed by position in postClusters, while the steps
					// below index it by cluster.getId(). They match only when each cluster's id
					// equals its list position.
					ELICIT centroidELICIT = postClusters.get(i).getCentroid()[l][k];
					ELICIT collectiveELICIT = collective.getELICITValuation(l, k);
					Float proximityValue = computeSimilarity(centroidELICIT.getBeta(), collectiveELICIT.getBeta());
					proximityMatrix[l][k] = proximityValue;
					proximityMatrix[k][l] = proximityValue;
				}
			}

			proximityMatrices.add(proximityMatrix);
		}

	}
	
	/*
	Changes at the group level are obtained and applied
	 */
	private void computeGroupChanges() {
		Map<Integer, List<Pair<Integer, Integer>>> groupsToChange = identifyChangesToDoByGroup(); // (Step 3)
		EChangeType[][][] changesDirection = computeGroupChangesDirection(groupsToChange); // Step (5)
		makeChanges(changesDirection); // Step (6)
		computeNumberOfAdvises(changesDirection);
	}
	
	/*
	Step 3
	Pairs of alternatives whose
	consensus is low, are identified.
	 */
	private Map<Integer, List<Pair<Integer, Integer>>> identifyChangesToDoByGroup() {
		Map<Integer, List<Pair<Integer, Integer>>> changes = new HashMap<>();		
		List<Integer> alternativesToChange = identifyAlternativesToChange();
		Float[][] overallProximityMatrix = computeOverallProximityValues();
		
		for (ClusterELICITPR cluster : postClusters) {
			for (int alt : alternativesToChange) {
				for (int j = 0; j < numberOfAlternatives; j++) {
					// Only pairs with j > alt, the upper triangle, are flagged. A cluster is
					// flagged when its centroid is strictly less close to the collective than the
					// clusters are on average.
					if (j > alt && proximityMatrices.get(cluster.getId())[alt][j] < overallProximityMatrix[alt][j]) {
						Pair <Integer, Integer> pair = new Pair<>(alt, j);
						if (changes.get(cluster.getId()) == null) {
							List<Pair<Integer,Integer>> pairsAlternatives = new LinkedList<>();
							pairsAlternatives.add(pair);
							changes.put(cluster.getId(), pairsAlternatives);
						} else {
							List<Pair<Integer,Integer>> pairsAlternatives = changes.get(cluster.getId());
							pairsAlternatives.add(pair);
						}
					}
				}
			}
		}		
		
		return changes;
	}
	
	/*
	Selects the alternatives whose
	consensus is below mu.
	 */
	private List<Integer> identifyAlternativesToChange() {
		List<Integer> alternativesToChange = new LinkedList<>();
		for (int l = 0; l < numberOfAlternatives; l++) {
			Float consensusAlternative = consensusAlternatives[l];
			// Strictly below mu; an alternative exactly at mu is not changed.
			if (consensusAlternative < mu) {
				alternativesToChange.add(l);
			}
		}
		return alternativesToChange;
	}
	/*
	This matrix contains the average proximity
	between the collective preference and the cluster centroids
	for each pair of alternatives
	 */
	private Float[][] computeOverallProximityValues() {
		Float[][] overallProximityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
		for (int l = 0; l < numberOfAlternatives; l++) {
			for (int j = 0; j < numberOfAlternatives; j++) {
				float acum = 0f;
				if (l != j) {
					for (int u = 0; u < postClusters.size(); u++) {
						Float[][] proximityMatrix = proximityMatrices.get(u);
						acum += proximityMatrix[l][j];
					}
					// The diagonal stays null; no caller reads it because every flagged pair has
					// distinct alternatives.
					overallProximityMatrix[l][j] = acum / postClusters.size();
				}
			}
		}
		return overallProximityMatrix;
	}
	
	/*
	Step 5
	Changes at the group level are computed.
	The first step is to initialize the array of changes and then the number of changes.
	Then, for each group, the pairs of alternatives that were selected in a previous
	step are identified. Then for each pair, the ELICIT collective and cluster centroid values
	are obtained and their difference is computed. If the difference is less than -epsilon,
	the experts of the cluster must increase; if it is greater than epsilon, they must decrease.
	*/
	private EChangeType[][][] computeGroupChangesDirection(Map<Integer, List<Pair<Integer, Integer>>> groupsToChange) {
		EChangeType[][][] result = initializeChanges();
		for (Integer group : groupsToChange.keySet()) { // by group
			List<Pair<Integer, Integer>> pairAlternativesToChange = groupsToChange.get(group);
			for (Pair<Integer, Integer> pairAlternatives : pairAlternativesToChange) { // by pair of alternatives
				int a1 = pairAlternatives.getLeft();
				int a2 = pairAlternatives.getRight();
				ELICIT centroidELICIT = postClusters.get(group).getCentroid()[a1][a2];
				ELICIT collectiveELICIT = collective.getELICITValuation(a1, a2);				
				// Signed gap between defuzzified values. With a centroid at 0.4, the collective at
				// 0.6 and epsilon 0.05, the gap is -0.2, so the cluster's experts are told to
				// increase. Gaps within [-epsilon, epsilon] stay NotChange.
				Float difference = (float) (centroidELICIT.getBeta().getSimpleDefuzzifiedValue() - collectiveELICIT
						.getBeta().getSimpleDefuzzifiedValue());

				if (difference < -epsilon) {
					for (Integer exp : postClusters.get(group).getExperts()) {
						result[exp][a1][a2] = EChangeType.Increase;
						// Counted once per expert and pair. makeChanges takes one entry of
						// getNChanges for each marked cell, so this count must never be below the
						// number of marked cells.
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
	
	// Initialize structure where changes between experts are saved
	private EChangeType[][][] initializeChanges() {
		EChangeType[][][] result = new EChangeType[numberOfExperts][numberOfAlternatives][numberOfAlternatives];
		for (int i = 0; i < numberOfExperts; i++) {
			for (int l = 0; l < numberOfAlternatives; l++) {
				for (int k = 0; k < numberOfAlternatives; k++) {
					result[i][l][k] = EChangeType.NotChange;
				}
			}
		}
		// Resets the counter, so every marking pass has to start from this method.
		numberOfChanges = 0;
		return result;
	}
	
	/*
	Step 6
	Respective changes are made.
	The change values for the marked changes are obtained first. Then, for each
	marked change whose value is not zero, the expert value is moved in the
	direction marked above (increase or decrease). If the distance between the
	centroids of the expert and collective values is greater than or equal to
	1 / cardinality of the label set, the labels are shifted; otherwise the value
	is translated. Finally, the new value is saved symmetrically in the
	preference matrix.
	 */
	private void makeChanges(EChangeType[][][] changes) {
		// Entries are consumed in expert, row, column order, one per marked cell. A zero entry
		// leaves that cell untouched.
		double[] changesToMake = getNChanges(numberOfChanges);
		ELICIT value;
		int currentChange = 0;
		double difference;
		for (int i = 0; i < numberOfExperts; i++) {
			for (int l = 0; l < numberOfAlternatives; l++) {
				for (int k = 0; k < numberOfAlternatives; k++) {
					if (l != k) {
						EChangeType change = changes[i][l][k];
						if (change != EChangeType.NotChange) {
							float changeAmount = (float) changesToMake[currentChange++];
							if (changeAmount != 0) {
								value = (ELICIT) preferencesAux[i].getValue(l, k);
								// Gap between the centroids of the expert value and the collective
								// value. With 5 labels the threshold is 1/5 = 0.2: a gap of at
								// least 0.2 shifts labels by CHANGE_DEGREE_LABEL, and a smaller
								// one translates by CHANGE_DEGREE_TRANSLATION.
								difference = Math.abs(value.getBeta().centroid()
										- ((ELICIT) collective.getValue(l, k)).getBeta().centroid());
								if (change == EChangeType.Increase) {
									if (difference >= 1.0 / preferencesAux[i].getDomain()
											.getLabelSet().getCardinality())
										value = increaseCaseLabel(value);
									else
										value = increaseCaseTranslation(value);
								} else if (change == EChangeType.Decrease) {
									if (difference >= 1.0 / preferencesAux[i].getDomain()
											.getLabelSet().getCardinality())
										value = decreaseCaseLabel(value);
									else
										value = decreaseCaseTranslation(value);
								}
								((ELICITPR) preferencesAux[i]).setValueSymmetrically(l, k, value);
							}
						}
					}
				}
			}
		}
	}
	
	// Count the number of times that a change in the preferences of each expert is performed
	private void computeNumberOfAdvises(EChangeType[][][] changesDirection) {
		advises = new int[numberOfExperts];
		for (int i = 0; i < numberOfExperts; i++) {
			advises[i] = 0;
			for (int l = 0; l < numberOfAlternatives; l++) {
				for (int k = 0; k < numberOfAlternatives; k++) {
					if (changesDirection[i][l][k] != EChangeType.NotChange) {
						advises[i]++;
					}
				}
			}
		}

	}
	
	/*
	Advisors are defined in the individual advice strategy
	 */
	private void individualAdviceGeneration() {
		computeProximityMatrices();
		computeIndividualChanges();
	}
	
	private void computeIndividualChanges() {
		Map<Integer, List<Pair<Integer, Integer>>> changesToDo = identifyChangesToDoByIndividual();
		EChangeType[][][] changesDirection = computeIndividualChangesDirection(changesToDo);
		makeChanges(changesDirection);
		computeNumberOfAdvises(changesDirection);
	}
	
	/*
	Step 3 for individual
	changes.
	The first step is to obtain alternatives with low consensus and the overall proximity matrix.
	Then for each cluster and expert, the alternatives with low consensus value are selected.
	The similitude between the collective and the expert is calculated and if this is less than
	or equal to the overall proximity value the changes are saved.
	 */
	private Map<Integer, List<Pair<Integer, Integer>>> identifyChangesToDoByIndividual() {
		List<Integer> alternativesToChange = identifyAlternativesToChange();
		Float[][] overallProximityMatrix = computeOverallProximityValues();
		Map<Integer, List<Pair<Integer, Integer>>> expertsToChange = new HashMap<>();
		for (ClusterELICITPR cluster : postClusters) {
			for (Integer exp : cluster.getExperts()) {
				for (int alt : alternativesToChange) {
					for (int j = 0; j < numberOfAlternatives; j++) {
						// Unlike the group strategy, only pairs with alt > j, the lower triangle,
						// are flagged. The comparison is non-strict (<=).
						if (alt > j) {
							Float similarity = computeSimilarity((collective.getELICITValuation(alt, j)).getBeta(),
									((ELICITPR) preferencesAux[exp]).getELICITValuation(alt, j).getBeta());
							if (similarity <= overallProximityMatrix[alt][j]) {
								if (expertsToChange.get(exp) == null) {
									List<Pair<Integer, Integer>> pairAlternativesToChangeByExpert = new LinkedList<>();
									pairAlternativesToChangeByExpert.add(new Pair<>(alt, j));
									expertsToChange.put(exp, pairAlternativesToChangeByExpert);
								} else
									expertsToChange.get(exp).add(new Pair<>(alt, j));
							}
						}
					}
				}
			}
		}
		
		return expertsToChange;
	}
	/*
	Step 5 for individual
	changes
	The first and second steps are like the group changes. Then for each expert
	the respective changes are selected. If the difference between the expert and
	collective ELICIT values is less than -epsilon the change is an increase, otherwise
	if it is greater than epsilon the change is a decrease.
	 */
	private EChangeType[][][] computeIndividualChangesDirection(Map<Integer, List<Pair<Integer, Integer>>> expertsToChange) {
		EChangeType[][][] result = initializeIndividualChanges();
		for (Integer i : expertsToChange.keySet()) {
			List<Pair<Integer, Integer>> pairAlternativesToChange = expertsToChange.get(i);
			for (int l = 0; l < numberOfAlternatives; l++) {
				for (int k = 0; k < numberOfAlternatives; k++) {
					if (l != k) {
						Pair<Integer, Integer> pairAlternatives = new Pair<>(l, k);
						// Pairs were stored as (alt, j) with alt > j, so only cells with l > k can
						// match. The match needs Pair to compare by its two values.
						if (pairAlternativesToChange.contains(pairAlternatives)) {
							ELICIT expertELICIT = ((ELICITPR) preferencesAux[i]).getELICITValuation(l, k),
									collectiveELICIT = (collective).getELICITValuation(l, k);
							Float difference = (float) (expertELICIT.getBeta().getSimpleDefuzzifiedValue() - collectiveELICIT
									.getBeta().getSimpleDefuzzifiedValue());
							if (difference < -epsilon) {
								result[i][l][k] = EChangeType.Increase;
								numberOfChanges++;
							} else if (difference > epsilon) {
								result[i][l][k] = EChangeType.Decrease;
								numberOfChanges++;
							} else if (-epsilon <= difference && difference <= epsilon)
								result[i][l][k] = EChangeType.NotChange;
						}
					}
				}
			}
		}
		return result;
	}
	
	// Structure to save the changes of each expert initialised
	private EChangeType[][][] initializeIndividualChanges() {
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
	
	/*TRANSLATION METHODS FOR DIFFERENT ENDPOINTS*/
	
	// Function to change a ELICIT value by increasing the alpha value
	private ELICIT increaseCaseTranslation(ELICIT elicit) {
		FuzzySet domain = elicit.getDomain();
		if (elicit.isPrimary()) {
			TwoTuple label = elicit.getTwoTupleLabel();
			// The argument is the label position plus alpha, moved by 0.2. A label at position 2
			// with alpha 0.1 gives calculateDelta(2.3).
			label.calculateDelta(label.getAlpha() + CHANGE_DEGREE_TRANSLATION +
					domain.getLabelSet().getPos(label.getLabel()));
		} else if (elicit.isUnary()) {
			TwoTuple term = elicit.getTwoTupleTerm();
			term.calculateDelta(term.getAlpha() + CHANGE_DEGREE_TRANSLATION +
					domain.getLabelSet().getPos(term.getLabel()));
			// Integer division: with 7 labels the midpoint is 3. An AtLeast term still below the
			// midpoint after moving is passed to setTwoTupleLabel; any other relation does so
			// above it.
			if (elicit.getUnaryRelation().equals(EUnaryRelationType.AtLeast)) {
				if (domain.getLabelSet().getPos(term.getLabel())
						< (domain.getLabelSet().getCardinality() - 1) / 2)
					elicit.setTwoTupleLabel(term);
			} else {
				if (domain.getLabelSet().getPos(term.getLabel())
						> (domain.getLabelSet().getCardinality() - 1) / 2)
					elicit.setTwoTupleLabel(term);
			}
		} else {
			TwoTuple lowerTerm = elicit.getTwoTupleLowerTerm();
			TwoTuple upperTerm = elicit.getTwoTupleUpperTerm();
			// Increasing moves only the lower term. If it passes the upper term, setTwoTupleLabel
			// is applied with the lower term.
			lowerTerm.calculateDelta(lowerTerm.getAlpha() + CHANGE_DEGREE_TRANSLATION +
					domain.getLabelSet().getPos(lowerTerm.getLabel()));
			if (lowerTerm.compareTo(upperTerm) > 0)
				elicit.setTwoTupleLabel(lowerTerm);
		}
		// The relation is rebuilt from the moved terms. The same object is modified and returned.
		elicit.createRelation(elicit.calculateFuzzyEnvelope());
		return elicit;
	}

	// Function to change a ELICIT value by decreasing the alpha value
	private ELICIT decreaseCaseTranslation(ELICIT elicit) {
		FuzzySet domain = elicit.getDomain();
		if (elicit.isPrimary()) {
			TwoTuple label = elicit.getTwoTupleLabel();
			label.calculateDelta(label.getAlpha() - CHANGE_DEGREE_TRANSLATION +
					domain.getLabelSet().getPos(label.getLabel()));
		} else if (elicit.isUnary()) {
			TwoTuple term = elicit.getTwoTupleTerm();
			term.calculateDelta(term.getAlpha() - CHANGE_DEGREE_TRANSLATION +
					domain.getLabelSet().getPos(term.getLabel()));
			if (elicit.getUnaryRelation().equals(EUnaryRelationType.AtLeast)) {
				if (domain.getLabelSet().getPos(term.getLabel())
						< (domain.getLabelSet().getCardinality() - 1) / 2)
					elicit.setTwoTupleLabel(term);
			} else {
				if (domain.getLabelSet().getPos(term.getLabel())
						> (domain.getLabelSet().getCardinality() - 1) / 2)
					elicit.setTwoTupleLabel(term);
			}
		} else {
			TwoTuple lowerTerm = elicit.getTwoTupleLowerTerm();
			TwoTuple upperTerm = elicit.getTwoTupleUpperTerm();
			// Decreasing moves only the upper term. If it falls below the lower term,
			// setTwoTupleLabel is applied with the upper term.
			upperTerm.calculateDelta(upperTerm.getAlpha() - CHANGE_DEGREE_TRANSLATION +
					domain.getLabelSet().getPos(upperTerm.getLabel()));
			if (upperTerm.compareTo(lowerTerm) < 0)
				elicit.setTwoTupleLabel(upperTerm);
		}
		elicit.createRelation(elicit.calculateFuzzyEnvelope());
		return elicit;
	}

	// Function to change a ELICIT value by increasing the range
	private ELICIT increaseCaseLabel(ELICIT elicit) {
		FuzzySet fuzzySet = elicit.getDomain();
		if (elicit.isPrimary()) {
			int posLabel = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleLabel().getLabel());
			// With 7 labels, position 3 may move up to 6; higher positions are left unchanged.
			if (posLabel + CHANGE_DEGREE_LABEL <= fuzzySet.getLabelSet().getCardinality() - 1) {
				TwoTuple label = elicit.getTwoTupleLabel();
				label.setLabel(posLabel + CHANGE_DEGREE_LABEL);
			}
		} else if (elicit.isUnary()) {
			int posTerm = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleTerm().getLabel());
			int cardinality = fuzzySet.getLabelSet().getCardinality();
			if (posTerm + CHANGE_DEGREE_LABEL <= fuzzySet.getLabelSet().getCardinality() - 1) {
				if ((elicit.getUnaryRelation().equals(EUnaryRelationType.AtMost) ||
						elicit.getUnaryRelation().equals(EUnaryRelationType.LowerThan))
						&& posTerm + CHANGE_DEGREE_LABEL > (cardinality + 1) / 2) {
					elicit.setTwoTupleLabel(posTerm + CHANGE_DEGREE_LABEL);
				} else {
					if (posTerm + CHANGE_DEGREE_LABEL == cardinality - 1 && elicit.getUnaryRelation().equals(EUnaryRelationType.GreaterThan)) {
						elicit.setTwoTupleLabel(cardinality - 1);
					} else {
						TwoTuple term = elicit.getTwoTupleTerm();
						term.setLabel(posTerm + CHANGE_DEGREE_LABEL);
					}
				}
			}
		} else {
			int posTerm1 = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleLowerTerm().getLabel());
			int posTerm2 = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleUpperTerm().getLabel());
			// Lower 1 and upper 4 meet after the shift, so setTwoTupleLabel(4) is applied. Lower 0
			// and upper 5 give lower 3. A shift past the upper term changes nothing.
			if(posTerm1 + CHANGE_DEGREE_LABEL == posTerm2){

				elicit.setTwoTupleLabel(posTerm2);

			}else if (posTerm1 + CHANGE_DEGREE_LABEL < posTerm2) {
				TwoTuple lowerTerm = elicit.getTwoTupleLowerTerm();
				lowerTerm.setLabel(posTerm1 + CHANGE_DEGREE_LABEL);
			}
		}
		elicit.createRelation(elicit.calculateFuzzyEnvelope());
		return elicit;
	}

	// Function to change a ELICIT value by decreasing the range
	private ELICIT decreaseCaseLabel(ELICIT elicit) {
		FuzzySet fuzzySet = elicit.getDomain();
		if (elicit.isPrimary()) {
			int posLabel = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleLabel().getLabel());
			// Position 3 may move down to 0; lower positions are left unchanged.
			if (posLabel - CHANGE_DEGREE_LABEL >= 0) {
				TwoTuple label = elicit.getTwoTupleLabel();
				label.setLabel(posLabel - CHANGE_DEGREE_LABEL);
			}
		} else if (elicit.isUnary()) {
			int posTerm = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleTerm().getLabel());
			int cardinality = fuzzySet.getLabelSet().getCardinality();
			if (posTerm - CHANGE_DEGREE_LABEL >= 0) {
				if ((elicit.getUnaryRelation().equals(EUnaryRelationType.AtLeast) ||
						elicit.getUnaryRelation().equals(EUnaryRelationType.GreaterThan))
						&& posTerm - CHANGE_DEGREE_LABEL < (cardinality - 1) / 2) {
					elicit.setTwoTupleLabel(posTerm - CHANGE_DEGREE_LABEL);
				} else {
					if (posTerm - CHANGE_DEGREE_LABEL == 0 && elicit.getUnaryRelation().equals(EUnaryRelationType.LowerThan)) {
						elicit.setTwoTupleLabel(0);
					} else {
						TwoTuple term = elicit.getTwoTupleTerm();
						term.setLabel(posTerm - CHANGE_DEGREE_LABEL);
					}
				}
			}
		} else {
			int posTerm1 = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleLowerTerm().getLabel());
			int posTerm2 = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleUpperTerm().getLabel());
			// Upper 4 and lower 1 meet after the shift, so setTwoTupleLabel(1) is applied. A shift
			// below the lower term changes nothing.
			if(posTerm2 - CHANGE_DEGREE_LABEL == posTerm1){

				elicit.setTwoTupleLabel(posTerm1);

			}else if (posTerm2 - CHANGE_DEGREE_LABEL > posTerm1) {
				TwoTuple upperTerm = elicit.getTwoTupleUpperTerm();
				upperTerm.setLabel(posTerm2 - CHANGE_DEGREE_LABEL);
			}
		}
		elicit.createRelation(elicit.calculateFuzzyEnvelope());
		return elicit;
	}


	@Override
	protected void posSaveRoundResults() {
		// Recomputed after the round's changes, so the saved cr and collective describe the
		// modified preferences.
		computeConsensusDegree();
		posSaveRoundResult(preferencesAux, obtainVisualizeValues(), cr, advises,
				preferencesAux[preferencesAux.length - 1]);
	}

	@Override
	protected boolean mustBeCarriedOutAnotherRound() {
		// Stops once consensus reaches mu or round reaches h_max.
		if ((cr < mu) && round < h_max)
			return true;
		return false;
	}

	@Override
	protected Float[][][] obtainVisualizeValues() {
		// The collective shown here is grouped afresh from the current expert slots. There is one
		// row per expert and one more for the group.
		Structure[] auxPreferences = clonePreferencesUnion(preferencesAux, (preferencesAux[0])
				.groupPreferences(numberOfExperts, numberOfAlternatives,
						numberOfCriteria, Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1)));
		Float[][][] preferencesGroupVisualization =
				new Float[numberOfExperts + 1][numberOfAlternatives][numberOfAlternatives];
		for (int i = 0; i < numberOfExperts + 1; i++) {
			preferencesGroupVisualization[i] = auxPreferences[i].obtainVisualizeValues();
		}

		return preferencesGroupVisualization;
	}

	@Override
	protected void saveExecutionResults() {
		this.configuration.setValue("preferences", preferencesAux);
		// The number of rounds that applied changes, not the number of saved rounds.
		result.put(EResultElements.number_of_rounds_required, round);
		result.put(EResultElements.consensus_degree_achieved, cr);
	}
}
