/*
 * Checks ELICIT values and ELICITPR relations on a seven-label domain, writing trapezoid limits in
 * sixths. It covers reading a trapezoid back as its linguistic expression and envelope, keeping
 * the envelope in step with edits to the term, writing reciprocal cells, averaging two relations
 * and deep cloning.
 */
package brilato.elicit;

import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.structure.Structure;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ELICITTest {

    private static final FuzzySet DOMAIN = new FuzzySet(7);

    /** The trapezoid (a, b, c, d) / 6 */
    private static TrapezoidalFunction sixths(double a, double b, double c, double d) {
        // Labels sit at i/6, so sixths(2, 3, 3, 4) is the triangle of s3.
        return new TrapezoidalFunction(new double[]{a / 6, b / 6, c / 6, d / 6});
    }

    private static ELICIT elicit(TrapezoidalFunction beta) {
        ELICIT value = new ELICIT(DOMAIN);
        value.createRelation(beta);
        return value;
    }

    /**
     * Takes exactly four cells in row order: i/2 is the row and i%2 the column.
     */
    private static ELICITPR relation(TrapezoidalFunction... cells) {
        ELICIT[][] values = new ELICIT[2][2];
        for (int i = 0; i < 4; i++) {
            values[i / 2][i % 2] = elicit(cells[i]);
        }
        ELICITPR relation = new ELICITPR(2);
        relation.setDomain(DOMAIN);
        relation.setPreferences(values);
        return relation;
    }

    @Test
    void createRelationReadsEachKindAndTheEnvelopeGivesItBack() {
        // Each case pairs the expected text with limits in sixths; inner points 1.2 and 2.8 show
        // up as s1 with alpha 0.20 and s3 with alpha -0.20, and a triangle shifted by 0.2 reads as
        // (s3, 0.20).
        String[][] cases = {
                {"(s3, 0.00)", "2 3 3 4"},
                {"(s0, 0.00)", "0 0 0 1"},
                {"AtLeast (s4, 0.00)", "3 4 6 6"},
                {"AtMost (s2, 0.00)", "0 0 2 3"},
                {"between (s1, 0.00) and (s3, 0.00)", "0 1 3 4"},
                {"between (s1, 0.20) and (s3, -0.20)", "0.2 1.2 2.8 3.8"},
                {"(s3, 0.20)", "2.2 3.2 3.2 4.2"}};
        for (String[] c : cases) {
            String[] p = c[1].split(" ");
            TrapezoidalFunction beta = sixths(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            ELICIT value = elicit(beta);
            assertEquals(c[0], value.toString());
            // The envelope must give back the limits the value was read from, within 1e-9.
            assertArrayEquals(beta.getLimits(), value.calculateFuzzyEnvelope().getLimits(), 1e-9, c[0]);
        }
    }

    @Test
    void envelopeFollowsChangedTermsAndIsClippedToTheUnitInterval() {
        // Starts as "at least s4"; moving the term to 5.3 shifts the lower side to 4.3 and 5.3
        // while the upper end stays at 6/6, both in the inverse and in the stored beta.
        ELICIT value = elicit(sixths(3, 4, 6, 6));
        value.getTwoTupleTerm().calculateDelta(5.3);
        assertArrayEquals(sixths(4.3, 5.3, 6, 6).getLimits(), value.computeInverse().getLimits(), 1e-9);
        assertArrayEquals(sixths(4.3, 5.3, 6, 6).getLimits(), value.getBeta().getLimits(), 1e-9);
        // At the top label the envelope must be (5, 6, 6, 6)/6, with nothing beyond 6/6.
        value.setTwoTupleLabel(6);
        assertArrayEquals(sixths(5, 6, 6, 6).getLimits(), value.calculateFuzzyEnvelope().getLimits(), 1e-9);
    }

    @Test
    void setValueSymmetricallyWritesTheReciprocal() {
        ELICITPR relation = relation(sixths(2, 3, 3, 4), sixths(2, 3, 3, 4), sixths(2, 3, 3, 4), sixths(2, 3, 3, 4));
        // Writing "at least s4" at (0, 1) must store its mirror (0, 0, 2, 3)/6, read as "at most
        // s2", at (1, 0).
        relation.setValueSymmetrically(0, 1, elicit(sixths(3, 4, 6, 6)));
        assertEquals("AtLeast (s4, 0.00)", relation.getELICITValuation(0, 1).toString());
        assertEquals("AtMost (s2, 0.00)", relation.getELICITValuation(1, 0).toString());
        assertArrayEquals(sixths(0, 0, 2, 3).getLimits(), relation.getELICITValuation(1, 0).getBeta().getLimits(), 1e-9);
    }

    @Test
    void collectiveOfTwoRelationsIsTheMeanOfTheirEnvelopes() {
        ELICITPR first = relation(sixths(2, 3, 3, 4), sixths(3, 4, 6, 6), sixths(0, 0, 2, 3), sixths(2, 3, 3, 4));
        ELICITPR second = relation(sixths(2, 3, 3, 4), sixths(1, 2, 2, 3), sixths(3, 4, 4, 5), sixths(2, 3, 3, 4));
        // Cell (0, 1) averages (3, 4, 6, 6) and (1, 2, 2, 3) to (2, 3, 4, 4.5), read as between s3
        // and s4; cell (1, 0) averages (0, 0, 2, 3) and (3, 4, 4, 5) to (1.5, 2, 3, 4).
        ELICITPR collective = (ELICITPR) first.groupPreferences(2, 2, 1, new Structure[]{first, second});
        assertEquals("(s3, 0.00)", collective.getELICITValuation(0, 0).toString());
        assertEquals("between (s3, 0.00) and (s4, 0.00)", collective.getELICITValuation(0, 1).toString());
        assertArrayEquals(sixths(2, 3, 4, 4.5).getLimits(), collective.getELICITValuation(0, 1).getBeta().getLimits(), 1e-9);
        assertArrayEquals(sixths(1.5, 2, 3, 4).getLimits(), collective.getELICITValuation(1, 0).getBeta().getLimits(), 1e-9);
    }

    @Test
    void clonedRelationDoesNotFollowChangesToTheOriginal() throws CloneNotSupportedException {
        ELICITPR relation = relation(sixths(2, 3, 3, 4), sixths(1, 2, 2, 3), sixths(3, 4, 4, 5), sixths(2, 3, 3, 4));
        ELICITPR copy = (ELICITPR) relation.clone();
        // An in-place change to cell (0, 1) and an overwrite of (1, 0) in the original must leave
        // the copy at s2 and s4.
        relation.getELICITValuation(0, 1).getTwoTupleLabel().calculateDelta(5);
        relation.setValueSymmetrically(1, 0, elicit(sixths(0, 0, 1, 2)));
        assertEquals("(s2, 0.00)", copy.getELICITValuation(0, 1).toString());
        assertEquals("(s4, 0.00)", copy.getELICITValuation(1, 0).toString());
    }
}
