package brilato.consensusmodel.definition;

/**
 * Entries saved for each round of a consensus reaching process.
 */
public enum ERoundResult {
    round, preferences, visualization, consensus_degree,
    final_preferences, final_visualization, final_consensus_degree, advises,
    clusters
}
