/*
 * Checks TwoTuple over seven labels: rounding to the nearest label, clamping to s0..s6, setLabel
 * keeping alpha, and ordering by position plus alpha.
 */
package brilato.twotuple;

import brilato.domain.fuzzyset.FuzzySet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TwoTupleTest {

    private final FuzzySet domain = new FuzzySet(7);

    @Test
    void roundsToTheNearestLabelAndClampsAtBothEnds() {
        assertEquals("(s3, -0.40)", new TwoTuple(domain, 2.6).toString());
        assertEquals("(s2, 0.40)", new TwoTuple(domain, 2.4).toString());
        // Math.round takes 3.5 up to s4, leaving alpha -0.50; -1.3 and 6.8 clamp to 0 and 6, so
        // their alpha is 0.
        assertEquals("(s4, -0.50)", new TwoTuple(domain, 3.5).toString());
        assertEquals("(s0, 0.00)", new TwoTuple(domain, -1.3).toString());
        assertEquals("(s6, 0.00)", new TwoTuple(domain, 6.8).toString());
    }

    @Test
    void setLabelKeepsAlphaAndComparesByValue() {
        TwoTuple moved = new TwoTuple(domain, 1.2);
        // 1.2 is (s1, 0.20); moving it to s4 keeps the 0.20, so its value 4.2 is above 4.1 and 3.9
        // is below it.
        moved.setLabel(4);
        assertEquals("(s4, 0.20)", moved.toString());
        assertTrue(moved.compareTo(new TwoTuple(domain, 4.1)) > 0);
        assertTrue(new TwoTuple(domain, 3.9).compareTo(moved) < 0);
    }
}
