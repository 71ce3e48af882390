/*
 * Runs each consensus model end to end, on examples/problem.properties or on small problem files
 * written to a temporary folder. It checks the results map, the per-round records and the advice
 * they hold, and the exit code and output of the command-line entry point. The run helper reads
 * the problem, overrides one configuration value, executes the model and returns it so its round
 * history can be inspected.
 */
package brilato.consensusmodel;

import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.elicit.ELICITPR;
import brilato.structure.Structure;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsensusModelRunnerTest {

    private static final Path PROBLEM = Path.of("examples/problem.properties");

    @TempDir
    Path folder;

    /** Runs the model on the example problem, with one configuration value replaced. */
    private static ConsensusModel run(String model, String name, Object value, Map<EResultElements, Object> result) {
        // The override is applied after reading and before execute, so it replaces the value from
        // the file.
        Configuration configuration = ConsensusModelRunner.readProblem(PROBLEM);
        configuration.setValue(name, value);
        ConsensusModel consensusModel = ConsensusModelRunner.loadModel(model);
        result.putAll(consensusModel.execute(configuration));
        // The example problem has seven experts, and their relations stay in the configuration
        // after the run.
        Structure[] preferences = (Structure[]) configuration.getValue("preferences");
        assertEquals(7, preferences.length);
        return consensusModel;
    }

    private static int advices(Map<ERoundResult, Object> round) {
        int sum = 0;
        // advises holds a per-item count of advice in a round; for a round without advice it is
        // null and this loop would throw, so it is only used on runs expected to advise.
        for (int advice : (int[]) round.get(ERoundResult.advises)) {
            sum += advice;
        }
        return sum;
    }

    /** Advice is given, every round is saved, with clusters if asked, and the consensus rises. */
    private static void assertRaisesConsensus(String model, String name, Object value, boolean clusters) {
        Map<EResultElements, Object> result = new HashMap<>();
        List<Map<ERoundResult, Object>> rounds = run(model, name, value, result).getRoundsResults();
        float initial = (Float) result.get(EResultElements.initial_consensus_degree);
        float achieved = (Float) result.get(EResultElements.consensus_degree_achieved);
        // The checks assume a threshold of 0.85 and at most 10 rounds: consensus starts below the
        // threshold, must rise, and the run ends either on reaching 0.85 or after the tenth round.
        assertTrue(initial < 0.85f && achieved > initial, initial + " -> " + achieved);
        int required = (Integer) result.get(EResultElements.number_of_rounds_required);
        assertTrue(achieved >= 0.85f || required == 10, "stops at mu or h_max");
        // One saved record per required round, numbered from 1, each with a clusters entry exactly
        // when the model is expected to cluster.
        assertEquals(required, rounds.size());
        assertTrue(advices(rounds.get(0)) > 0);
        for (int r = 0; r < rounds.size(); r++) {
            assertEquals(r + 1, rounds.get(r).get(ERoundResult.round));
            assertEquals(clusters, rounds.get(r).get(ERoundResult.clusters) != null);
        }
    }

    @Test
    void smallGroupModelAdvisesUntilMuOrMaxRounds() {
        assertRaisesConsensus("Labella2020ELICIT", "mu", 0.85f, false);
    }

    @Test
    void largeGroupModelWithGroupAndIndividualAdvice() {
        // Each large-group model must raise consensus with delta at both 1 and 0.
        assertRaisesConsensus("Labella2020ELICITLarge", "delta", 1f, true);
        assertRaisesConsensus("Labella2020ELICITLarge", "delta", 0f, true);
    }

    @Test
    void secondLargeGroupModelWithGroupAndIndividualAdvice() {
        assertRaisesConsensus("Labella2020ELICITLarge_2", "delta", 1f, true);
        assertRaisesConsensus("Labella2020ELICITLarge_2", "delta", 0f, true);
    }

    /** An expert far below the others is moved by labels up to the top one, from a label and from "at least". */
    @Test
    void labelAdviceReachesTheTopLabel() throws IOException {
        Path problem = folder.resolve("low.properties");
        // Seven labels, three alternatives and four experts; e2, e3 and e4 are identical and rate
        // x2 and x3 over x1 at s6, while e1 gives (x2, x1) s3 and (x3, x1) "at least s3". h_max 1
        // allows a single round of advice.
        Files.writeString(problem, "labels = 7\nalternatives = x1 x2 x3\nexperts = e1 e2 e3 e4\n"
                + "mu = 0.95\nepsilon = 0.01\ndelta = 0\nh_max = 1\n"
                + "e1 = s3 s3 <=s3, s3 s3 s3, >=s3 s3 s3\n"
                + "e2 = s3 s0 s0, s6 s3 s3, s6 s3 s3\ne3 = s3 s0 s0, s6 s3 s3, s6 s3 s3\ne4 = s3 s0 s0, s6 s3 s3, s6 s3 s3\n");
        Configuration configuration = ConsensusModelRunner.readProblem(problem);
        ConsensusModelRunner.loadModel("Labella2020ELICITLarge_2").execute(configuration);
        ELICITPR e1 = (ELICITPR) ((Structure[]) configuration.getValue("preferences"))[0];
        // After that one round, both of e1's cells against x1 must read as the plain top label
        // with zero alpha, whether they started as a label or as "at least".
        assertEquals("(s6, 0.00)", e1.getELICITValuation(1, 0).toString());
        assertEquals("(s6, 0.00)", e1.getELICITValuation(2, 0).toString());
    }

    @Test
    void groupAlreadyInConsensusGetsNoAdvice() {
        // mu 0.5 lies below the initial consensus (0.61 in the printed run), so every model must
        // stop at once: no rounds required, one record without advice, and consensus unchanged.
        for (String model : new String[]{"Labella2020ELICIT", "Labella2020ELICITLarge", "Labella2020ELICITLarge_2"}) {
            Map<EResultElements, Object> result = new HashMap<>();
            List<Map<ERoundResult, Object>> rounds = run(model, "mu", 0.5f, result).getRoundsResults();
            assertEquals(0, result.get(EResultElements.number_of_rounds_required));
            assertEquals(1, rounds.size());
            assertNull(rounds.get(0).get(ERoundResult.advises));
            assertEquals(result.get(EResultElements.initial_consensus_degree), result.get(EResultElements.consensus_degree_achieved));
        }
    }

    private static String[] start(String... args) {
        // Separate buffers let the test check standard output and standard error apart; autoflush
        // makes sure both are written before they are read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int code = ConsensusModelRunner.run(args, new PrintStream(out, true), new PrintStream(err, true));
        // Returns the exit code, the standard output and the standard error, in that order.
        return new String[]{String.valueOf(code), out.toString(), err.toString()};
    }

    @Test
    void startPrintsResultsRoundsAndCollective() {
        String[] run = start("Labella2020ELICIT", PROBLEM.toString());
        // Standard error is the failure message, so a failing run shows its reason.
        assertEquals("0", run[0], run[2]);
        assertTrue(run[1].contains("initial_consensus_degree: 0.61"), run[1]);
        assertTrue(run[1].contains("round 1: consensus 0.61 -> "), run[1]);
        // (?s) lets .* cross line breaks; the output must contain a collective relation block
        // whose x1 row starts with (s3, 0.00) and that goes on to a row for x4.
        assertTrue(run[1].matches("(?s).*collective preference relation:\\s+x1: \\(s3, 0\\.00\\) \\|.*\\nx4: .*"), run[1]);
    }

    @Test
    void wrongInputGivesOneLineAndExitCodeOne() throws IOException {
        Path bad = folder.resolve("bad.properties");
        // "=>" is a malformed operator, and s7 lies beyond s0..s6 for seven labels; each file
        // differs from the example in that one cell.
        Files.writeString(bad, Files.readString(PROBLEM).replace("e6 = s3 <=s1", "e6 = s3 =>s1"));
        Path outside = folder.resolve("outside.properties");
        Files.writeString(outside, Files.readString(PROBLEM).replace("e6 = s3 <=s1", "e6 = s3 s7"));
        String[][] cases = {
                {"Labella2020ELICIT", bad.toString(), "expert e6: bad cell '=>s1'"},
                {"Labella2020ELICIT", outside.toString(), "expert e6: cell 's7' names no labels of s0..s6"},
                {"Labella2099", PROBLEM.toString(), "unknown model: Labella2099"},
                {"Labella2020ELICIT", folder.resolve("none").toString(), "cannot read problem file"},
                {"Labella2020ELICIT", null, "usage:"}};
        for (String[] c : cases) {
            // A null path means running with the model name alone, which must print usage.
            String[] run = c[1] == null ? start(c[0]) : start(c[0], c[1]);
            assertEquals("1", run[0]);
            // Every error is one line starting with the expected text, and nothing goes to
            // standard output.
            assertTrue(run[2].startsWith(c[2]) && run[2].strip().lines().count() == 1, run[2]);
            assertEquals("", run[1]);
        }
    }
}
