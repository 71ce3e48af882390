package brilato.hlpr.valuation;

/**
 * Unary comparative relations of a linguistic expression: "at least", "at most", "greater than" and "lower than".
 */
public enum EUnaryRelationType {
    AtLeast, AtMost, GreaterThan, LowerThan
}
