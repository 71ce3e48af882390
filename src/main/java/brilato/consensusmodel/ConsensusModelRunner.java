/*
 * Reads a model name and a problem file from the command line, runs that model and prints its
 * results. readProblem turns the properties file into a Configuration of experts, alternatives,
 * one HLPR for each expert and the parameters mu, epsilon, delta and h_max. Each matrix cell is
 * parsed by parseCell. run turns any IllegalArgumentException into one error line and code 1.
 * print runs after execute and reads the result map, the model's round entries and the collective
 * relation in the last slot of the configuration's "preferences".
 */
package brilato.consensusmodel;

import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.elicit.ELICITPR;
import brilato.hlpr.HLPR;
import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.hlpr.valuation.HesitantLinguisticValuation;
import brilato.structure.Structure;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start of the program: runs a consensus model on a problem file and prints its results.
 */
public class ConsensusModelRunner {

    /**
     * Models are found by simple class name inside this package, so "Labella2020ELICIT" loads
     * brilato.consensusmodel.labella2020ELICIT.Labella2020ELICIT.
     */
    private static final String MODELS_PACKAGE = "brilato.consensusmodel.labella2020ELICIT.";
    private static final String USAGE = "usage: ConsensusModelRunner <Labella2020ELICIT|Labella2020ELICITLarge|Labella2020ELICITLarge_2> <problem file>";
    /** sN, >=sN, <=sN, >sN, <sN or sI-sJ */
    private static final Pattern CELL = Pattern.compile("(>=|<=|>|<)?s(\\d+)(?:-s(\\d+))?");

    public static void main(String[] args) {
        // System.exit is called only on failure, so a successful run returns from main normally.
        int code = run(args, System.out, System.err);
        if (code != 0) {
            System.exit(code);
        }
    }

    /**
     * Runs the model args[0] on the problem file args[1]; on wrong input prints one line to err and returns 1.
     */
    static int run(String[] args, PrintStream out, PrintStream err) {
        // NumberFormatException from Integer.parseInt and Float.valueOf extends
        // IllegalArgumentException, so malformed numbers in the file are reported here too; other
        // exceptions from execute or print are not caught.
        try {
            if (args.length != 2) {
                throw new IllegalArgumentException(USAGE);
            }
            // The model is loaded before the file is read, so a wrong model name is reported even
            // when the file is also bad.
            ConsensusModel model = loadModel(args[0]);
            Configuration configuration = readProblem(Path.of(args[1]));
            Map<EResultElements, Object> result = model.execute(configuration);
            // print must follow execute: it reads the round entries and the final preferences that
            // execute leaves behind.
            print(out, configuration, result, model);
            return 0;
        } catch (IllegalArgumentException e) {
            err.println(e.getMessage());
            return 1;
        }
    }

    static ConsensusModel loadModel(String name) {
        try {
            // A class that exists but is not a ConsensusModel throws the same
            // ClassNotFoundException. A missing or inaccessible no-argument constructor, or one
            // that throws, is also a ReflectiveOperationException. All of these end in the one
            // "unknown model" message.
            Class<?> modelClass = Class.forName(MODELS_PACKAGE + name);
            if (!ConsensusModel.class.isAssignableFrom(modelClass)) {
                throw new ClassNotFoundException(name);
            }
            return (ConsensusModel) modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown model: " + name + "; " + USAGE);
        }
    }

    /**
     * Reads a problem file (java.util.Properties) into a Configuration with the experts' HLPRs.
     */
    static Configuration readProblem(Path file) {
        Properties problem = new Properties();
        // A missing or unreadable file ends up as an IllegalArgumentException, so run reports it
        // like any other input error.
        try (Reader reader = Files.newBufferedReader(file)) {
            problem.load(reader);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read problem file: " + file);
        }
        // "labels" is the number of labels, so labels=7 gives s0..s6.
        FuzzySet domain = new FuzzySet(Integer.parseInt(entry(problem, "labels")));
        String[] alternatives = entry(problem, "alternatives").split("\\s+");
        // Names are separated by whitespace, and each expert name is also the key of that expert's
        // matrix entry.
        String[] experts = entry(problem, "experts").split("\\s+");
        HLPR[] preferences = new HLPR[experts.length];
        for (int e = 0; e < experts.length; e++) {
            // Rows are separated by commas and cells by whitespace; with alternatives "a b", an
            // entry "e1 = s3 >=s4, <=s2 s3" gives a 2x2 matrix.
            String[] rows = entry(problem, experts[e]).split(",");
            if (rows.length != alternatives.length) {
                throw new IllegalArgumentException("expert " + experts[e] + " needs " + alternatives.length + " rows");
            }
            HesitantLinguisticValuation[][] valuations = new HesitantLinguisticValuation[alternatives.length][];
            for (int i = 0; i < rows.length; i++) {
                String[] cells = rows[i].trim().split("\\s+");
                if (cells.length != alternatives.length) {
                    throw new IllegalArgumentException("expert " + experts[e] + ", row " + (i + 1) + " needs " + alternatives.length + " cells");
                }
                valuations[i] = new HesitantLinguisticValuation[cells.length];
                for (int j = 0; j < cells.length; j++) {
                    valuations[i][j] = parseCell(domain, cells[j], experts[e]);
                }
            }
            // All HLPRs share the one domain built above.
            preferences[e] = new HLPR(domain, valuations);
        }
        Configuration configuration = new Configuration();
        configuration.setValue("experts", experts);
        configuration.setValue("alternatives", alternatives);
        configuration.setValue("preferences", preferences);
        // All four parameters are required; a value that is not a number fails in Float.valueOf or
        // Integer.valueOf.
        for (String name : new String[]{"mu", "epsilon", "delta"}) {
            configuration.setValue(name, Float.valueOf(entry(problem, name)));
        }
        configuration.setValue("h_max", Integer.valueOf(entry(problem, "h_max")));
        return configuration;
    }

    private static String entry(Properties problem, String name) {
        String value = problem.getProperty(name);
        // A missing entry and a blank entry are rejected alike, and the value is returned trimmed.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("the problem file has no entry " + name);
        }
        return value.trim();
    }

    private static HesitantLinguisticValuation parseCell(FuzzySet domain, String cell, String expert) {
        Matcher matcher = CELL.matcher(cell);
        // matches() needs the whole cell to fit. A relation with a range, such as ">=s1-s3", fits
        // the pattern but is rejected here by the group check.
        if (!matcher.matches() || (matcher.group(1) != null && matcher.group(3) != null)) {
            throw new IllegalArgumentException("expert " + expert + ": bad cell '" + cell + "' (sN, >=sN, <=sN, >sN, <sN or sI-sJ)");
        }
        int term = Integer.parseInt(matcher.group(2));
        HesitantLinguisticValuation valuation;
        // Group 1 gives a unary relation on the term. Otherwise "sI" becomes the range [I, I] and
        // "sI-sJ" becomes [I, J].
        if (matcher.group(1) != null) {
            EUnaryRelationType relation = switch (matcher.group(1)) {
                case ">=" -> EUnaryRelationType.AtLeast;
                case "<=" -> EUnaryRelationType.AtMost;
                case ">" -> EUnaryRelationType.GreaterThan;
                default -> EUnaryRelationType.LowerThan;
            };
            valuation = new HesitantLinguisticValuation(domain, relation, term);
        } else {
            int upper = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : term;
            valuation = new HesitantLinguisticValuation(domain, term, upper);
        }
        // Bounds are checked on the built valuation's lower and upper labels. With labels=5, "s5"
        // fails because 5 >= 5, and "s4-s2" fails because lower > upper.
        if (valuation.getLower() < 0 || valuation.getLower() > valuation.getUpper()
                || valuation.getUpper() >= domain.getLabelSet().getCardinality()) {
            throw new IllegalArgumentException("expert " + expert + ": cell '" + cell + "' names no labels of s0..s"
                    + (domain.getLabelSet().getCardinality() - 1));
        }
        return valuation;
    }

    private static void print(PrintStream out, Configuration configuration, Map<EResultElements, Object> result, ConsensusModel model) {
        // Entries print in the result map's own iteration order.
        result.forEach((name, value) -> out.println(name + ": " + value));
        String[] experts = (String[]) configuration.getValue("experts");
        String[] alternatives = (String[]) configuration.getValue("alternatives");
        for (Map<ERoundResult, Object> round : model.getRoundsResults()) {
            // A round with no advises array prints 0 for each expert; otherwise the array needs
            // one entry for each expert.
            int[] advises = (int[]) round.get(ERoundResult.advises);
            StringBuilder advice = new StringBuilder();
            for (int e = 0; e < experts.length; e++) {
                advice.append(' ').append(experts[e]).append('=').append(advises == null ? 0 : advises[e]);
            }
            // Shows each round's consensus degree at its start and at its end.
            out.println("round " + round.get(ERoundResult.round) + ": consensus " + round.get(ERoundResult.consensus_degree)
                    + " -> " + round.get(ERoundResult.final_consensus_degree) + ", advice:" + advice);
        }
        Structure[] preferences = (Structure[]) configuration.getValue("preferences");
        // The collective is the last slot of the preferences and is cast to ELICITPR to read its
        // ELICIT values.
        ELICITPR collective = (ELICITPR) preferences[preferences.length - 1];
        out.println("collective preference relation:");
        for (int l = 0; l < alternatives.length; l++) {
            String[] row = new String[alternatives.length];
            for (int k = 0; k < alternatives.length; k++) {
                row[k] = collective.getELICITValuation(l, k).toString();
            }
            out.println(alternatives[l] + ": " + String.join(" | ", row));
        }
    }
}
