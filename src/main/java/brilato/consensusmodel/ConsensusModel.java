package brilato.consensusmodel;

import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.structure.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A consensus reaching process: the models fill in its hooks and {@link #execute(Configuration)} runs the rounds.
 */
public abstract class ConsensusModel {

    protected Configuration configuration;
    protected String[] experts;
    protected String[] alternatives;
    /** One preference relation (an HLPR) for each expert */
    protected Object[] preferences;
    protected int numberOfExperts;
    protected int numberOfAlternatives;
    protected int numberOfCriteria;
    protected Map<EResultElements, Object> result;
    protected List<Map<ERoundResult, Object>> roundsResults;

    protected abstract void setModelConfiguration();

    protected abstract void obtainConfigurationValues();

    protected abstract void preFirstSaveRoundResults();

    protected abstract void consensusRound();

    protected abstract void posSaveRoundResults();

    protected abstract boolean mustBeCarriedOutAnotherRound();

    protected abstract void preSaveRoundResults();

    protected abstract Float[][][] obtainVisualizeValues();

    protected abstract void saveExecutionResults();

    /**
     * Runs the consensus reaching process on the experts, alternatives and preferences of the configuration.
     * Afterwards the configuration's "preferences" holds the final relations, with the collective in the last slot.
     */
    public Map<EResultElements, Object> execute(Configuration configuration) {
        this.configuration = configuration;
        experts = (String[]) configuration.getValue("experts");
        alternatives = (String[]) configuration.getValue("alternatives");
        preferences = (Object[]) configuration.getValue("preferences");
        numberOfExperts = experts.length;
        numberOfAlternatives = alternatives.length;
        numberOfCriteria = 1;
        result = new LinkedHashMap<>();
        roundsResults = new ArrayList<>();

        setModelConfiguration();
        obtainConfigurationValues();
        preFirstSaveRoundResults();
        consensusRound();
        posSaveRoundResults();
        while (mustBeCarriedOutAnotherRound()) {
            preSaveRoundResults();
            consensusRound();
            posSaveRoundResults();
        }
        saveExecutionResults();
        return result;
    }

    public List<Map<ERoundResult, Object>> getRoundsResults() {
        return roundsResults;
    }

    /**
     * Appends the entry of a round with the preferences and consensus degree at its start.
     */
    protected void preSaveRoundResult(int round, Structure[] preferences, Float[][][] visualization, Float consensusDegree) {
        Map<ERoundResult, Object> roundResult = new LinkedHashMap<>();
        roundResult.put(ERoundResult.round, round);
        roundResult.put(ERoundResult.preferences, clonePreferencesUnion(preferences, preferences[numberOfExperts]));
        roundResult.put(ERoundResult.visualization, visualization);
        roundResult.put(ERoundResult.consensus_degree, consensusDegree);
        roundsResults.add(roundResult);
    }

    /**
     * Completes the last round's entry with the preferences (the collective last), consensus degree and advice at its end.
     */
    protected void posSaveRoundResult(Structure[] preferences, Float[][][] visualization, Float consensusDegree, int[] advises, Structure collective) {
        Map<ERoundResult, Object> roundResult = roundsResults.get(roundsResults.size() - 1);
        roundResult.put(ERoundResult.final_preferences, clonePreferencesUnion(preferences, collective));
        roundResult.put(ERoundResult.final_visualization, visualization);
        roundResult.put(ERoundResult.final_consensus_degree, consensusDegree);
        roundResult.put(ERoundResult.advises, advises);
    }

    /**
     * Clones of the experts' preferences followed by the collective, numberOfExperts + 1 slots.
     */
    protected Structure[] clonePreferencesUnion(Structure[] preferences, Structure collective) {
        Structure[] union = Arrays.copyOf(preferences, numberOfExperts + 1);
        try {
            for (int i = 0; i < numberOfExperts; i++) {
                union[i] = (Structure) preferences[i].clone();
            }
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        union[numberOfExperts] = collective;
        return union;
    }

    /**
     * How far each of the n advised changes is taken by the experts, in [0, 1]; 0 refuses it.
     * The simulated experts follow every advice.
     */
    protected double[] getNChanges(int n) {
        double[] changes = new double[n];
        Arrays.fill(changes, 1);
        return changes;
    }
}
