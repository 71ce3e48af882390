package brilato.domain.fuzzyset.labelset;

import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;

/**
 * A linguistic label: its name (such as "s3") and its fuzzy semantic.
 */
public class Label {

    private final String name;
    private final TrapezoidalFunction semantic;

    public Label(String name, TrapezoidalFunction semantic) {
        this.name = name;
        this.semantic = semantic;
    }

    public String getName() {
        return name;
    }

    public TrapezoidalFunction getSemantic() {
        return semantic;
    }
}
