/*
 * Keeps an unmodifiable copy of the ordered labels. getPos uses Label equality, which Label does
 * not override, so it finds only this set's own label objects and gives -1 for any other.
 */
package brilato.domain.fuzzyset.labelset;

import java.util.List;

/**
 * Ordered set of linguistic labels s0..sg.
 */
public class LabelSet {

    private final List<Label> labels;

    public LabelSet(List<Label> labels) {
        this.labels = List.copyOf(labels);
    }

    public Label getLabel(int pos) {
        return labels.get(pos);
    }

    public int getPos(Label label) {
        return labels.indexOf(label);
    }

    public int getCardinality() {
        return labels.size();
    }
}
