/*
 * Immutable ordered pair compared by value: two pairs are equal when both components are equal
 * under Objects.equals, nulls included, and hashCode mixes the same two components, so pairs work
 * as map keys.
 */
package brilato.structure.pair;

import java.util.Objects;

/**
 * An ordered pair of values, equal to another pair holding equal values.
 */
public class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern match also rejects null.
        return o instanceof Pair<?, ?> other && Objects.equals(left, other.left) && Objects.equals(right, other.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
