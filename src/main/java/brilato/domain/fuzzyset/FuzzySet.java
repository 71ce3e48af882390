/*
 * Builds cardinality labels named s0..s(cardinality-1), each a triangle of width 2/g centred on
 * i/g.
 */
package brilato.domain.fuzzyset;

import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.domain.fuzzyset.labelset.Label;
import brilato.domain.fuzzyset.labelset.LabelSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Linguistic domain of cardinality g + 1 with uniform triangular labels s0..sg on [0, 1].
 */
public class FuzzySet {

    private final LabelSet labelSet;

    public FuzzySet(int cardinality) {
        double g = cardinality - 1;
        List<Label> labels = new ArrayList<>();
        for (int i = 0; i < cardinality; i++) {
            // With cardinality 5 (g = 4), s1 is (0, 0.25, 0.25, 0.5) and s0 is clipped to (0, 0,
            // 0, 0.25).
            double[] limits = {Math.max(0, (i - 1) / g), i / g, i / g, Math.min(1, (i + 1) / g)};
            labels.add(new Label("s" + i, new TrapezoidalFunction(limits)));
        }
        labelSet = new LabelSet(labels);
    }

    public LabelSet getLabelSet() {
        return labelSet;
    }
}
