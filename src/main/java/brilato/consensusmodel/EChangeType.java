package brilato.consensusmodel;

/**
 * Direction of the change advised to an expert on one assessment.
 */
public enum EChangeType {
    Increase, Decrease, NotChange
}
