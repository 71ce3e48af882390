package brilato.cm;

/**
 * Consensus matrix: the consensus degree of each pair of alternatives.
 */
public class CM {

    private final Float[][] values;

    public CM(int numberOfAlternatives) {
        values = new Float[numberOfAlternatives][numberOfAlternatives];
    }

    public void setValue(int l, int k, Float value) {
        values[l][k] = value;
    }

    public Float getValue(int l, int k) {
        return values[l][k];
    }
}
