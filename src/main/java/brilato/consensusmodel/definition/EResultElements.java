package brilato.consensusmodel.definition;

/**
 * Entries of the result of a consensus reaching process.
 */
public enum EResultElements {
    consensus_model, initial_consensus_degree, consensus_threshold, maxround, number_of_rounds_required, consensus_degree_achieved
}
