package brilato.consensusmodel.labella2020ELICIT;

import brilato.cm.CM;
import brilato.consensusmodel.ConsensusEngine;
import brilato.consensusmodel.ConsensusModel;
import brilato.consensusmodel.EChangeType;
import brilato.consensusmodel.definition.EResultElements;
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
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class containing the consensus model based on the use of ELICIT linguistic assessments.
 */
public class Labella2020ELICIT extends ConsensusModel {

    private final static String CONSENSUS_MODEL_NAME = "Labella et al. (2020-ELICIT)";
    /**
     * The translation is shifted by 0.2 per change, and label changes move two positions on the
     * label set.
     */
    private final static float CHANGE_DEGREE_TRANSLATION = 0.2f;
    private final static int CHANGE_DEGREE_LABEL = 2;

    //Constants
    private final static String MU = "mu";
    private final static String MAX_ROUNDS = "h_max";
    private final static String EPSILON = "epsilon";

    //Params
    private Integer h_max;
    private Float mu;
    private Float epsilon;

    //Other
    private CM cm;
    private Float[] consensusAlternatives;
    private Structure[] preferencesAux;
    private ArrayList<Float[][]> proximityMatrices;
    private ELICITPR[] preferencesWithoutCollective;
    private ELICITPR collective;
    private Map<Pair<Integer, Integer>, Float[][]> similarityMatrices;
    private int[] advises;
    private int numberOfChanges;
    private Integer round;
    private Float cr;

    @Override
    protected void setModelConfiguration() {}

    @Override
    protected void obtainConfigurationValues() {
        // The configuration values must be a Float and an Integer, or these casts throw
        // ClassCastException.
        mu = (Float) configuration.getValue(MU);
        h_max = (Integer) configuration.getValue(MAX_ROUNDS);
        epsilon = (Float) configuration.getValue(EPSILON);
        
        preferencesWithoutCollective = new ELICITPR[numberOfExperts];
        round = 0;
        numberOfChanges = 0;
        this.advises = null;
        
        //Initializations
        initializeAdvises();
        // The collective must exist in the last slot of preferencesAux before anything reads it,
        // so this runs before computePreferencesWithoutCollective.
        initializeELICITPreferences();
        computePreferencesWithoutCollective();
    }
    
    private void initializeAdvises() {
        this.advises = new int[experts.length];
        for (int i = 0; i < this.advises.length; i++) {
            this.advises[i] = 0;
        }
    }

    private void initializeELICITPreferences() {
        ELICIT[][] elicit_preference;
        ELICIT elicitValuation;
        ELICITPR elicitPR;
        HLPR hlpr;
        HesitantLinguisticValuation hlv;
        Structure[] preferencesAux;
        Structure collective;
        preferencesAux = new Structure[numberOfExperts + 1]; //NOTA: La última posición corresponde a la colectiva
        for (int k = 0; k < numberOfExperts; k++) {
            hlpr = (HLPR) preferences[k];
            elicit_preference = new ELICIT[numberOfAlternatives][numberOfAlternatives];

            for (int i = 0; i < numberOfAlternatives; i++) {
                for (int j = 0; j < numberOfAlternatives; j++) {
                    hlv = hlpr.getHesitantLinguisticValuation(i, j);
                    // Each hesitant valuation becomes an ELICIT value over the expert's domain,
                    // built from the fuzzy envelope of that valuation.
                    elicitValuation = new ELICIT(hlv.getDomain());
                    elicitValuation.createRelation(ConsensusEngine.calculateFuzzyEnvelope(hlv.getDomain(),hlv));

                    elicit_preference[i][j] = elicitValuation;
                }
            }
            elicitPR = new ELICITPR(numberOfAlternatives);
            elicitPR.setDomain(hlpr.getDomain());
            elicitPR.setPreferences(elicit_preference);
            preferencesAux[k] = elicitPR;
        }
        //Computation of collective preferences
        collective = preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria, Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1));
        // The collective is attached as the last slot, so the array holds numberOfExperts + 1
        // entries.
        this.preferencesAux = this.clonePreferencesUnion(preferencesAux, collective);
    }
    
    private void computePreferencesWithoutCollective() {
        for (int i = 0; i < numberOfExperts; i++) {
            try {
                // If cloning fails, the stack trace is printed and that slot stays null.
                this.preferencesWithoutCollective[i] = (ELICITPR) this.preferencesAux[i].clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void preFirstSaveRoundResults() {
        Structure[] auxPreferences;
        // The collective is rebuilt from the experts only, because the last slot is excluded by
        // copyOfRange, and then appended for saving.
        auxPreferences = this.clonePreferencesUnion(this.preferencesAux, this.preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria, Arrays.copyOfRange(this.preferencesAux, 0, preferencesAux.length - 1)));
        
        this.computeConsensusDegree();
        this.preSaveRoundResult(1, auxPreferences, this.obtainVisualizeValues(), cr);
        
        // Initial consensus degree
        result.put(EResultElements.initial_consensus_degree, cr);
        result.put(EResultElements.maxround, h_max);
        result.put(EResultElements.consensus_threshold, mu);
        result.put(EResultElements.consensus_model, CONSENSUS_MODEL_NAME);
    }

    /**
     * Order matters: the similarities read the current expert preferences, and the collective is
     * rebuilt last. adviceGeneration then uses that collective through this.collective.
     */
    private void computeConsensusDegree() {
        computeSimilarityMatrices();
        computeConsensusMatrix();
        computeConsensusAlternatives();
        computeOverallConsensusDegree();
        computeCollective();
    }

    /**
     * Compute the similarity matrices between each pair of experts
     */
    private void computeSimilarityMatrices() {
        similarityMatrices = new LinkedHashMap<>();
        Float[][] similarityMatrix;
        Float similarityValue;
        Pair<Integer, Integer> pairExperts;
        ELICIT expert1ELICIT;
        ELICIT expert2ELICIT;

        // One matrix is built per unordered pair of experts, so 4 experts give 4*3/2 = 6 matrices.
        for (int i = 0; i < numberOfExperts - 1; i++) {
            //Compute similarities
            for (int t = i + 1; t < numberOfExperts; t++) {
                //Create similarity matrix for current pair of experts
                similarityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
                pairExperts = new Pair(i, t);
                //Calculate the similarity values for each couple of alternatives
                for (int l = 0; l < numberOfAlternatives - 1; l++) {
                    // Only the upper triangle is computed and then mirrored. The diagonal stays
                    // null and is never read, because computeConsensusMatrix skips l == k.
                    for (int k = l + 1; k < numberOfAlternatives; k++) {
                        expert1ELICIT = ((ELICITPR) this.preferencesAux[i]).getELICITValuation(l, k);
                        expert2ELICIT = ((ELICITPR) this.preferencesAux[t]).getELICITValuation(l, k);

                        similarityValue = computeSimilarity(expert1ELICIT.getBeta(), expert2ELICIT.getBeta());

                        //Symetric matrix
                        similarityMatrix[l][k] = similarityValue;
                        similarityMatrix[k][l] = similarityValue;
                    }
                }
                similarityMatrices.put(pairExperts, similarityMatrix);
            }
        }
    }

    private Float computeSimilarity(TrapezoidalFunction trp1, TrapezoidalFunction trp2) {
        // Similarity is the complement of the trapezoid distance. For example, a distance of 0.25
        // gives a similarity of 0.75.
        return (float) (1 - trp1.distance(trp2, 1.0));
    }

    /**
     * Create the consensus matrix from the similarity matrices
     */
    private void computeConsensusMatrix() {
        List<Float> sim = new LinkedList<>();
        cm = new CM(numberOfAlternatives);
        for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
                sim.clear();
                if (l != k) {
                    // There is one value per expert pair, in insertion order because the map is a
                    // LinkedHashMap.
                    for (Pair<Integer, Integer> pairExperts : similarityMatrices.keySet()) {
                        sim.add(similarityMatrices.get(pairExperts)[l][k]);
                    }
                    cm.setValue(l, k, aggregateSIMValues(sim));
                } else {
                    // An alternative compared with itself is given full consensus.
                    cm.setValue(l, k, 1f);
                }
            }
        }
    }

    /**
     * Aggregate values for the certain alternative into an arithmetic mean:
     *
     * @param sim
     * @return
     */
    private Float aggregateSIMValues(List<Float> sim) {
        Float arithmeticMean = 0f;

        for (Float simValue : sim) {
            arithmeticMean += simValue;
        }
        // Expects one value per expert pair. For example, 0.8, 0.6 and 0.7 give (0.8 + 0.6 + 0.7)
        // / 3 = 0.7.
        return arithmeticMean / sim.size();
    }

    private void computeConsensusAlternatives() {
        this.consensusAlternatives = ConsensusEngine.computeAlternativesConsensus(this.numberOfAlternatives, this.cm);
    }

    private void computeOverallConsensusDegree() {
        // The consensus is rounded to two decimals before it is compared with mu. For example
        // 0.8467 becomes round(84.67) = 85, then 0.85, which already meets mu = 0.85.
        this.cr = Math.round(ConsensusEngine.consensusBasedOnAlternativesConsensus(this.numberOfAlternatives, this.consensusAlternatives) * 100.f) / 100.f;
    }

    private void computeCollective() {
        // copyOfRange drops the last slot, so only the experts' preferences are aggregated and
        // never the previous collective.
        this.collective = (ELICITPR) this.preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria, Arrays.copyOfRange(this.preferencesAux, 0, preferencesAux.length - 1));
        // The last slot of preferencesAux always holds the collective. It is refreshed here after
        // every consensus computation.
        this.preferencesAux[this.preferencesAux.length - 1] = this.collective;
    }

    @Override
    protected void preSaveRoundResults() {
        // round counts from zero, while saved round numbers start at 1 with the first save.
        this.preSaveRoundResult(round + 1, this.preferencesAux, this.obtainVisualizeValues(), cr);
    }

    @Override
    protected void consensusRound() {
        // When consensus is already reached no advice is generated, so advises stays null for this
        // round and is passed as null at save time.
        advises = null;
        this.computeConsensusDegree();
        // The check is strict, so cr equal to mu counts as consensus reached.
        if (cr < mu) {
            adviceGeneration();
            // The round counter grows only when advice was generated. mustBeCarriedOutAnotherRound
            // compares it against h_max.
            round++;
        }
    }

    /**
     * Advice generation to carry out the change
     */
    private void adviceGeneration() {
        computeProximityMatrices();
        computeChanges();
    }

    private void computeProximityMatrices() {
        ELICIT expertELICIT;
        ELICIT collectiveELICIT;
        Float[][] proximityMatrix;
        Float proximityValue;
        this.proximityMatrices = new ArrayList<>();
        //Compute the proximity matrix of each expert with respect to the collective:
        //Calculate the similarity values for each couple of alternatives
        for (int i = 0; i < numberOfExperts; i++) {
            //Create proximity matrix for current expert
            proximityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
            // The upper triangle is mirrored and the diagonal stays null.
            // computeAverageProximityMatrix skips l == k, so the nulls are never read.
            for (int l = 0; l < numberOfAlternatives - 1; l++) {
                for (int k = l + 1; k < numberOfAlternatives; k++) {
                    expertELICIT = ((ELICITPR) this.preferencesAux[i]).getELICITValuation(l, k);
                    // This uses the collective built in computeConsensusDegree, so that must run
                    // before adviceGeneration.
                    collectiveELICIT = this.collective.getELICITValuation(l, k);
                    proximityValue = computeSimilarity(expertELICIT.getBeta(), collectiveELICIT.getBeta());

                    //Symmetric matrix
                    proximityMatrix[l][k] = proximityValue;
                    proximityMatrix[k][l] = proximityValue;
                }
            }
            //Store the computed proximity matrix for this expert
            this.proximityMatrices.add(proximityMatrix);
        }
    }

    /**
     * Compute the changes to do in the experts preferences
     */
    private void computeChanges() {
        List<Pair<Integer, Integer>> pairAlternativesToChange;
        Map<Integer, List<Pair<Integer, Integer>>> expertsToChange;
        EChangeType[][][] changesDirection;

        //1. Identify pair of alternatives for which a change is necessary:
        //   cs_l < μ and cs_lk < μ
        pairAlternativesToChange = this.identifyPairAlternativesToChange();

        //2. For each pair of alternatives, identify the experts which must do a change:
        //   Proximity of preference p_lk^i to the collective is below the average proximity
        expertsToChange = this.identifyExpertsToChange(pairAlternativesToChange);

        //3. Compute changes to make: increase, decrease or not change.
        changesDirection = this.computeChangesDirection(expertsToChange);

        //4. Make the changes:
        this.makeChanges(changesDirection);

        //Compute the number of advices per expert
        this.computeNumberOfAdvises(changesDirection);
    }

    private List<Pair<Integer, Integer>> identifyPairAlternativesToChange() {
        List<Pair<Integer, Integer>> pairAlternativesToChange;
        Float consensusAlternative;
        Float consensusPairAlternatives;

        pairAlternativesToChange = new LinkedList<>();
        for (int l = 0; l < numberOfAlternatives; l++) {
            consensusAlternative = this.consensusAlternatives[l];
            for (int k = 0; k < numberOfAlternatives; k++) {
                // Only pairs with l < k are selected, so only the upper triangle of each expert's
                // change matrix can hold Increase or Decrease. The lower triangle keeps NotChange
                // from initializeChanges.
                if (k > l) {
                    consensusPairAlternatives = this.cm.getValue(l, k);
                    // Both the consensus of alternative l and that of the pair must be below mu.
                    // The consensus of alternative k is not checked.
                    if (consensusAlternative < mu && consensusPairAlternatives < mu) {
                        pairAlternativesToChange.add(new Pair(l, k));
                    }
                }
            }
        }

        return pairAlternativesToChange;
    }

    private Map<Integer, List<Pair<Integer, Integer>>> identifyExpertsToChange(List<Pair<Integer, Integer>> pairAlternativesToChange) {
        Float proximityValueForPairAlternatives;
        Float[][] averageProximityMatrix;
        Map<Integer, List<Pair<Integer, Integer>>> expertsToChange = new LinkedHashMap<>();

        //Each expert is associated with the list of pairs of alternatives he must change,
        //kept in a dictionary where key = expert and value = list of pairs of alternatives
        averageProximityMatrix = this.computeAverageProximityMatrix();
        System.out.println(pairAlternativesToChange);
        for (Pair<Integer, Integer> pairAlternatives : pairAlternativesToChange) {
            for (int i = 0; i < numberOfExperts; i++) {
                //If the proximity of the preference p_lk^i to the collective preference is below the average
                //then the expert must make a change
                proximityValueForPairAlternatives = proximityMatrices.get(i)[pairAlternatives.getLeft()][pairAlternatives.getRight()];
                // The comparison is strict, so an expert exactly at the average is not asked to
                // change. If all experts are equally close, nobody changes for that pair.
                if(proximityValueForPairAlternatives < averageProximityMatrix[pairAlternatives.getLeft()][pairAlternatives.getRight()]) {
                    if (expertsToChange.get(i) == null) {
                        List<Pair<Integer, Integer>> pairAlternativesToChangeByExpert = new LinkedList<Pair<Integer, Integer>>();
                        pairAlternativesToChangeByExpert.add(pairAlternatives);
                        expertsToChange.put(i, pairAlternativesToChangeByExpert);
                    } else {
                        expertsToChange.get(i).add(pairAlternatives);
                    }
                }
            }
        }
        System.out.println(expertsToChange);
        return expertsToChange;
    }

    private Float[][] computeAverageProximityMatrix(){
        Float[][] averageProximityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
        for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
                averageProximityMatrix[l][k] = 0f;
                if (l != k) {
                    for (int i = 0; i < numberOfExperts; i++) {
                        averageProximityMatrix[l][k] += proximityMatrices.get(i)[l][k];
                    }
                    // The mean is taken over all experts. With proximities 0.9, 0.7 and 0.5 the
                    // average is 0.7, and only the expert at 0.5 falls below it.
                    averageProximityMatrix[l][k] /= numberOfExperts;
                }
            }
        }
        return averageProximityMatrix;
    }

    private EChangeType[][][] computeChangesDirection(Map<Integer, List<Pair<Integer, Integer>>> expertsToChange) {
        ELICIT expertELICIT;
        ELICIT collectiveELICIT;
        EChangeType[][][] result;
        List<Pair<Integer, Integer>> pairAlternativesToChange;
        int l;
        int k;
        Float difference;
        // This also resets numberOfChanges to zero, so the counter covers only the current round.
        // It must run before the loop below increments it.
        result = this.initializeChanges();
        for (Integer i : expertsToChange.keySet()) {
            pairAlternativesToChange = expertsToChange.get(i);
            for (Pair<Integer, Integer> pairAlternatives : pairAlternativesToChange) {
                l = pairAlternatives.getLeft();
                k = pairAlternatives.getRight();
                expertELICIT = ((ELICITPR) this.preferencesAux[i]).getELICITValuation(l, k);
                collectiveELICIT = this.collective.getELICITValuation(l, k);

                //d = (p_lk(e) - ĉp_lk) -> the collective value must be subtracted to the expert value
                difference = (float) (expertELICIT.getBeta().getSimpleDefuzzifiedValue() - collectiveELICIT.getBeta().getSimpleDefuzzifiedValue());
                if (difference < -epsilon) {
                    //Increase 
                    result[i][l][k] = EChangeType.Increase;
                    // Only Increase and Decrease are counted, which matches the entries
                    // makeChanges draws an amount for.
                    numberOfChanges++;
                    
                } else if (difference > epsilon) {
                    //Decrease 
                    result[i][l][k] = EChangeType.Decrease;
                    numberOfChanges++;
                    
                } else {
                    //Nothing
                    result[i][l][k] = EChangeType.NotChange;
                }
            }
        }

        return result;
    }

    private EChangeType[][][] initializeChanges() {
        EChangeType[][][] result = new EChangeType[this.numberOfExperts][this.numberOfAlternatives][this.numberOfAlternatives];
        for (int i = 0; i < this.numberOfExperts; i++) {
            for (int l = 0; l < this.numberOfAlternatives; l++) {
                for (int k = 0; k < this.numberOfAlternatives; k++) {
                    //NotChange by default
                    result[i][l][k] = EChangeType.NotChange;
                }
            }
        }
        this.numberOfChanges = 0; //Reset counter

        return result;
    }

    private void makeChanges(EChangeType[][][] changes) {
        // Changes are consumed in the same i, l, k order they were counted, so numberOfChanges
        // must equal the number of Increase and Decrease entries in changes for the index to stay
        // in range.
        double[] changesToMake = getNChanges(this.numberOfChanges);
        int currentChange = 0;
        EChangeType change;
        float changeAmount;
        ELICIT value;
        for (int i = 0; i < numberOfExperts; i++) {
            for (int l = 0; l < numberOfAlternatives; l++) {
                for (int k = 0; k < numberOfAlternatives; k++) {
                    if(l!=k){
                        change = changes[i][l][k];
                        if (change != EChangeType.NotChange) {
                            // The index advances even when the amount is zero, so a skipped change
                            // still uses up its slot.
                            changeAmount = (float) changesToMake[currentChange++];
                            // Only whether the amount is zero matters here; the size of the step
                            // comes from CHANGE_DEGREE_TRANSLATION or CHANGE_DEGREE_LABEL.
                            if (changeAmount != 0) {

                                //Apply the corresponding operation of increase/decrease:
                                value = (ELICIT) this.preferencesAux[i].getValue(new Object[]{l, k});

                                //Check if the changes must be made modifying the translation rate
                                //or the label
                                //Compute the difference between the expert and the collective preference
                                double difference = Math.abs(value.getBeta().centroid() - ((ELICIT) this.collective.getValue(new Object[]{l, k})).getBeta().centroid());

                                if (change == EChangeType.Increase) {
                                    //If the difference between experts preference and collective is at least 1/cardinality
                                    //a label change is made, if not the translation rate is modified
                                    if (difference >= (1 / (double) this.preferencesAux[i].getDomain().getLabelSet().getCardinality())) {
                                        //Case of a label change
                                        value = increaseCaseLabel(value);
                                    } else {
                                        //Case of a translation rate change
                                        //Increase in a certain amount the expert valuation towards the collective one
                                        value = increaseCaseTranslation(value);
                                    }
                                } else if (change == EChangeType.Decrease) {
                                    //If the difference between experts preference and collective is at least 1/cardinality
                                    //a label change is made, if not the translation rate is modified
                                    if (difference >= (1 / (double) this.preferencesAux[i].getDomain().getLabelSet().getCardinality())) {
                                        //Case of a label change
                                        value = decreaseCaseLabel(value);
                                    } else {
                                        //Case of a translation rate change
                                        //Decrease in a certain amount the expert valuation towards the collective one
                                        value = decreaseCaseTranslation(value);
                                    }
                                }
                                ((ELICITPR) this.preferencesAux[i]).setValueSymmetrically(l, k, value);
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * The count is of non-NotChange entries per expert, that is, how many of the expert's pairs
     * were told to increase or decrease this round.
     */
    private void computeNumberOfAdvises(EChangeType[][][] changesDirection) {
        this.advises = new int[this.numberOfExperts];
        for (int i = 0; i < this.numberOfExperts; i++) {
            this.advises[i] = 0;
            for (int l = 0; l < this.numberOfAlternatives; l++) {
                for (int k = 0; k < this.numberOfAlternatives; k++) {
                    if (changesDirection[i][l][k] != EChangeType.NotChange) {
                        this.advises[i] = this.advises[i] + 1;
                    }
                }
            }
        }
    }

    private ELICIT increaseCaseTranslation(ELICIT elicit) {
        FuzzySet domain = elicit.getDomain();
        //The way that we change must consider the type of rule
        if (elicit.isPrimary()) {
            //Primary labels
            TwoTuple label = elicit.getTwoTupleLabel();
            // The 2-tuple is rebuilt from the numeric value position + alpha + 0.2. For example,
            // position 2 with alpha 0.1 gives 2.3.
            label.calculateDelta(label.getAlpha() + CHANGE_DEGREE_TRANSLATION + domain.getLabelSet().getPos(label.getLabel()));
        } else {
            if (elicit.isUnary()) {
                //Unary relation
                TwoTuple term = elicit.getTwoTupleTerm();
                term.calculateDelta(term.getAlpha() + CHANGE_DEGREE_TRANSLATION + domain.getLabelSet().getPos(term.getLabel()));
                if (elicit.getUnaryRelation().equals(EUnaryRelationType.AtLeast)) {
                    //AtLeast with a term below the middle label becomes a primary label
                    if (domain.getLabelSet().getPos(term.getLabel()) < ((domain.getLabelSet().getCardinality() - 1) / 2)) {
                        elicit.setTwoTupleLabel(term);
                    }
                } else {
                    //Other relations with a term above the middle label become a primary label
                    if (domain.getLabelSet().getPos(term.getLabel()) > ((domain.getLabelSet().getCardinality() - 1) / 2)) {
                        elicit.setTwoTupleLabel(term);
                    }
                }
            } else {

                //Uncertain label
                TwoTuple lowerTerm = elicit.getTwoTupleLowerTerm();
                TwoTuple upperTerm = elicit.getTwoTupleUpperTerm();
                lowerTerm.calculateDelta(lowerTerm.getAlpha() + CHANGE_DEGREE_TRANSLATION + domain.getLabelSet().getPos(lowerTerm.getLabel()));
                // If raising the lower term takes it past the upper term, the interval collapses
                // into a primary label at the lower term.
                if (lowerTerm.compareTo(upperTerm) > 0) {
                    elicit.setTwoTupleLabel(lowerTerm);
                }
            }
        }
        // The envelope is rebuilt so that getBeta reflects the changed terms; the similarity and
        // direction computations read beta.
        elicit.createRelation(elicit.calculateFuzzyEnvelope());
        return elicit;
    }

    private ELICIT decreaseCaseTranslation(ELICIT elicit) {
        FuzzySet domain = elicit.getDomain();
        //The way we decrement must consider the type of rule
        if (elicit.isPrimary()) {
            //Uniq label
            TwoTuple label = elicit.getTwoTupleLabel();
            label.calculateDelta(label.getAlpha() - CHANGE_DEGREE_TRANSLATION + domain.getLabelSet().getPos(label.getLabel()));
        } else {
            if (elicit.isUnary()) {
                //Unary relation
                TwoTuple term = elicit.getTwoTupleTerm();
                // The step is the same as for the increase but subtracted. For example, position 3
                // with alpha 0 gives 2.8.
                term.calculateDelta(term.getAlpha() - CHANGE_DEGREE_TRANSLATION + domain.getLabelSet().getPos(term.getLabel()));
                if (elicit.getUnaryRelation().equals(EUnaryRelationType.AtLeast)) {
                    //AtLeast with a term below the middle label becomes a primary label
                    if (domain.getLabelSet().getPos(term.getLabel()) < ((domain.getLabelSet().getCardinality() - 1) / 2)) {
                        elicit.setTwoTupleLabel(term);
                    }
                } else {
                    //Other relations with a term above the middle label become a primary label
                    if (domain.getLabelSet().getPos(term.getLabel()) > ((domain.getLabelSet().getCardinality() - 1) / 2)) {
                        elicit.setTwoTupleLabel(term);
                    }
                }
            } else {
                //Uncertain label
                TwoTuple lowerTerm = elicit.getTwoTupleLowerTerm();
                TwoTuple upperTerm = elicit.getTwoTupleUpperTerm();
                upperTerm.calculateDelta(upperTerm.getAlpha() - CHANGE_DEGREE_TRANSLATION + domain.getLabelSet().getPos(upperTerm.getLabel()));
                // If lowering the upper term takes it below the lower term, the interval collapses
                // into a primary label at the upper term.
                if (upperTerm.compareTo(lowerTerm) < 0) {
                    elicit.setTwoTupleLabel(upperTerm);
                }
            }
        }
        elicit.createRelation(elicit.calculateFuzzyEnvelope());
        return elicit;
    }

    private ELICIT increaseCaseLabel(ELICIT elicit) {
        FuzzySet fuzzySet = elicit.getDomain();
        //The way we should change depends of the type of rule
        if (elicit.isPrimary()) {
            //Only if the new label stays within the limit
            int posLabel = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleLabel().getLabel());
            // The new position may reach the last index. With cardinality 7, position 4 moves to 6,
            // while position 5 stays.
            if (posLabel + CHANGE_DEGREE_LABEL <= fuzzySet.getLabelSet().getCardinality() - 1) {
                TwoTuple label = elicit.getTwoTupleLabel();
                label.setLabel(posLabel + CHANGE_DEGREE_LABEL);
            }

        } else {
            if (elicit.isUnary()) {
                //Unique label  positive or negative
                int posTerm = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleTerm().getLabel());
                int cardinality = fuzzySet.getLabelSet().getCardinality();
                //Only if the new term stays within the limit
                if (posTerm + CHANGE_DEGREE_LABEL <= fuzzySet.getLabelSet().getCardinality() - 1) {
                    if (elicit.getUnaryRelation().equals(EUnaryRelationType.AtMost) || elicit.getUnaryRelation().equals(EUnaryRelationType.LowerThan)) {
                        //Beyond the middle of the scale the relation is converted into a primary label
                        if (posTerm + CHANGE_DEGREE_LABEL > (cardinality + 1) / 2) {
                            elicit.setTwoTupleLabel(posTerm + CHANGE_DEGREE_LABEL);
                        } else {
                            TwoTuple term = elicit.getTwoTupleTerm();
                            term.setLabel(posTerm + CHANGE_DEGREE_LABEL);
                        }
                    } else {
                        //AtLeast or GreaterThan
                        //Special limit case: GreaterThan reaching the last label is converted into the maximum label
                        if ((posTerm + CHANGE_DEGREE_LABEL == cardinality - 1) &&
                                (elicit.getUnaryRelation().equals(EUnaryRelationType.GreaterThan))) {
                            elicit.setTwoTupleLabel(cardinality - 1); //Max label
                        } else {
                            //increment the label
                            TwoTuple term = elicit.getTwoTupleTerm();
                            term.setLabel(posTerm + CHANGE_DEGREE_LABEL);
                        }
                    }
                }
            } else {
                //Uncertain label
                //If the new lower term reaches the upper term, the uncertain label
                //is converted into the primary label of the upper term
                int posTerm1 = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleLowerTerm().getLabel());
                int posTerm2 = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleUpperTerm().getLabel());

                // If lower + 2 lands exactly on the upper term, the result is a primary label at
                // the upper term. If it would pass the upper term, nothing changes. For example,
                // lower 1 and upper 2 stay as they are.
                if (posTerm1 + CHANGE_DEGREE_LABEL == posTerm2) {
                    elicit.setTwoTupleLabel(posTerm2);
                } else {
                    if (posTerm1 + CHANGE_DEGREE_LABEL < posTerm2) {
                        TwoTuple lowerTerm = elicit.getTwoTupleLowerTerm();
                        lowerTerm.setLabel(posTerm1 + CHANGE_DEGREE_LABEL);
                    }
                }

            }
        }
        //The fuzzy envelope is recomputed since the label or the translation may have changed
        elicit.createRelation(elicit.calculateFuzzyEnvelope());
        return elicit;
    }

    private ELICIT decreaseCaseLabel(ELICIT elicit) {
        FuzzySet fuzzySet = elicit.getDomain();
        //The way we should change depend of a certain type of rules
        if (elicit.isPrimary()) {
            //Only if the new label stays within the limit
            int posLabel = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleLabel().getLabel());
            // As in the increase, a primary label may be moved all the way down to index 0.
            if (posLabel - CHANGE_DEGREE_LABEL >= 0) {
                TwoTuple label = elicit.getTwoTupleLabel();
                label.setLabel(posLabel - CHANGE_DEGREE_LABEL);
            }
        } else {
            if (elicit.isUnary()) {
                int posTerm = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleTerm().getLabel());
                int cardinality = fuzzySet.getLabelSet().getCardinality();
                //Only if the new term stays within the limit
                if ((posTerm - CHANGE_DEGREE_LABEL >= 0)) {
                    if (elicit.getUnaryRelation().equals(EUnaryRelationType.AtLeast) || elicit.getUnaryRelation().equals(EUnaryRelationType.GreaterThan)) {
                        //Below the middle of the scale the relation is converted into a primary label
                        if (posTerm - CHANGE_DEGREE_LABEL < (cardinality - 1) / 2) {
                            elicit.setTwoTupleLabel(posTerm - CHANGE_DEGREE_LABEL);
                        } else {
                            TwoTuple term = elicit.getTwoTupleTerm();
                            term.setLabel(posTerm - CHANGE_DEGREE_LABEL);
                        }
                    } else if (posTerm - CHANGE_DEGREE_LABEL == 0 && elicit.getUnaryRelation().equals(EUnaryRelationType.LowerThan)) {
                        elicit.setTwoTupleLabel(0); //No label under than s0
                    } else {
                        //AtMost or LowerThan: decrement the label
                        TwoTuple term = elicit.getTwoTupleTerm();
                        term.setLabel(posTerm - CHANGE_DEGREE_LABEL);
                    }
                }

            } else {
                //Uncertain label
                //If the new upper term reaches the lower term, the uncertain label
                //is converted into the primary label of the lower term
                int posTerm1 = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleLowerTerm().getLabel());
                int posTerm2 = fuzzySet.getLabelSet().getPos(elicit.getTwoTupleUpperTerm().getLabel());
                // This mirrors the increase case. If upper - 2 lands exactly on the lower term,
                // the result is a primary label at the lower term. If it would pass the lower
                // term, nothing changes.
                if (posTerm2 - CHANGE_DEGREE_LABEL == posTerm1) {
                    elicit.setTwoTupleLabel(posTerm1);
                } else {
                    if (posTerm2 - CHANGE_DEGREE_LABEL > posTerm1) {
                        TwoTuple upperTerm = elicit.getTwoTupleUpperTerm();
                        upperTerm.setLabel(posTerm2 - CHANGE_DEGREE_LABEL);
                    }
                }

            }
        }
        //The fuzzy envelope is recomputed since the label or the translation may have changed
        elicit.createRelation(elicit.calculateFuzzyEnvelope());
        return elicit;
    }

    @Override
    protected void posSaveRoundResults() {
        this.computeConsensusDegree();
        // The last slot of preferencesAux is the collective rebuilt by computeConsensusDegree just
        // above.
        this.posSaveRoundResult(preferencesAux, this.obtainVisualizeValues(), cr, this.advises, this.preferencesAux[preferencesAux.length-1]);
    }

    @Override
    protected boolean mustBeCarriedOutAnotherRound() {
        // Another round runs only while consensus is below mu and fewer than h_max rounds of
        // advice have been made.
        if (cr < mu &&
                round < h_max) {
            return true;
        }
        return false;
    }

    @Override
    protected Float[][][] obtainVisualizeValues() {
        Float[][][] preferencesGroupVisualization;
        Structure[] auxPreferences;

        auxPreferences = this.clonePreferencesUnion(this.preferencesAux, this.preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria, Arrays.copyOfRange(this.preferencesAux, 0, preferencesAux.length - 1)));

        // There is one row per expert plus a final row for the collective.
        preferencesGroupVisualization = new Float[numberOfExperts + 1][numberOfAlternatives][numberOfAlternatives];
        for (int i = 0; i < numberOfExperts + 1; i++) {
            preferencesGroupVisualization[i] = auxPreferences[i].obtainVisualizeValues();
        }

        return preferencesGroupVisualization;
    }

    @Override
    protected void saveExecutionResults() {
        configuration.setValue("preferences", this.preferencesAux);

        //Number of rounds required
        result.put(EResultElements.number_of_rounds_required, round);

        //Consensus degree achieved
        result.put(EResultElements.consensus_degree_achieved, cr);
    }

}
