/*
 * Runs veraPDF over the PDF files named on the command line and writes a single JSON report, to
 * standard output or to a file. main turns the arguments into the profile, defaultFlavour and
 * maxLocations fields of one PdfaValidator, then calls check once per file. check opens a parser,
 * records the flavours the file claims, chooses which flavours to validate, and passes each
 * ValidationResult to result. result groups the failed checks by specification, clause and test
 * number through key, and orders them with compareClauses.
 * VeraGreenfieldFoundryProvider.initialise has to run before check uses Foundries.defaultInstance.
 */
package org.brarilio.pdfavalidator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.verapdf.core.EncryptedPdfException;
import org.verapdf.core.ModelParsingException;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;
import org.verapdf.pdfa.validation.profiles.Rule;
import org.verapdf.pdfa.validation.profiles.RuleId;
import org.verapdf.pdfa.validation.profiles.ValidationProfile;

/**
 * Checks PDFs against the PDF/A profiles with veraPDF.
 *
 * <p>For every file it reports, per standard and clause: how many individual checks
 * failed, the affected objects and pages, and a representative message.
 *
 * <p>The profile option is:
 * <ul>
 *     <li><b>auto</b> (default) - check the file against what it claims to be
 *         (PDF/A, PDF/UA), else against the default profile;</li>
 *     <li>a fixed profile, e.g. <b>2b</b>.</li>
 * </ul>
 *
 * <p>Usage: java -jar pdfa-validator.jar [--profile auto] [--default 2b] [--output
 * report.json] file.pdf [file2.pdf ...]
 */
public class PdfaValidator {

    /**
     * Refers to a page in an object context, e.g. root.pages[N].
     */
    private static final Pattern PAGE = Pattern.compile("pages\\[(\\d+)\\]");

    /**
     * Either "auto" or a flavour id that flavour() accepted in main, so check can resolve it again
     * without failing.
     */
    private String profile = "auto";
    /**
     * Used only in auto mode, when the file claims no flavour; set by --default.
     */
    private PDFAFlavour defaultFlavour = PDFAFlavour.PDFA_2_B;
    /**
     * Set by --max-locations and passed to createValidator for every file.
     */
    private int maxLocations = 20;

    /**
     * Exit codes are 2 for bad arguments and 3 when the report cannot be written.
     */
    public static void main(String[] args) {
        // silence all java.util.logging output
        Logger.getLogger("").setLevel(Level.OFF);

        PdfaValidator validator = new PdfaValidator();
        String output = null;
        List<File> files = new ArrayList<>();
        try {
            // A value-taking option at the end of the arguments throws
            // ArrayIndexOutOfBoundsException, and a bad --max-locations throws
            // NumberFormatException; both reach the catch below and end with usage and exit code
            // 2.
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--profile":
                        validator.profile = args[++i];
                        if (!"auto".equals(validator.profile)) {
                            // The result is discarded; the call only makes an unknown id fail
                            // before any file is read.
                            flavour(validator.profile); // unknown value => reported
                        }
                        break;
                    case "--default":
                        validator.defaultFlavour = flavour(args[++i]);
                        break;
                    case "--max-locations":
                        validator.maxLocations = Integer.parseInt(args[++i]);
                        break;
                    case "--output":
                        output = args[++i];
                        break;
                    case "--version":
                        System.out.println(versionString());
                        // Returns at once, so any arguments after this one are not parsed and no
                        // file is checked.
                        return;
                    case "--notices":
                        notices();
                        return;
                    case "--help":
                        usage(System.out);
                        return;
                    default:
                        if (args[i].startsWith("--")) {
                            throw new IllegalArgumentException("Unknown option " + args[i]);
                        }
                        // Any argument not starting with "--" is taken as a file, in the given
                        // order; whether it exists is checked later in check.
                        files.add(new File(args[i]));
                }
            }
            if (files.isEmpty()) {
                throw new IllegalArgumentException("No input file");
            }
        } catch (RuntimeException e) {
            // Some exceptions carry no message, so toString is printed instead.
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            usage(System.err);
            System.exit(2);
        }

        VeraGreenfieldFoundryProvider.initialise();

        JsonObject report = new JsonObject();
        report.addProperty("validator", versionString());
        JsonArray list = new JsonArray();
        // Each file adds exactly one entry, in command-line order, because check records its
        // failures in the entry instead of throwing.
        for (File f : files) {
            list.add(validator.check(f));
        }
        report.add("files", list);

        // With HTML escaping off, characters such as < > & in messages and contexts appear
        // literally.
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        try {
            if (output != null) {
                Files.write(new File(output).toPath(),
                        gson.toJson(report).getBytes(StandardCharsets.UTF_8));
            } else {
                // The writer is flushed but not closed, so System.out itself stays open.
                Writer w = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
                gson.toJson(report, w);
                w.flush();
            }
        } catch (IOException e) {
            System.err.println("Writing the report failed: " + e.getMessage());
            System.exit(3);
        }
    }

    /**
     * Checks one file and returns its report entry; failures end up in its "error" field.
     */
    private JsonObject check(File file) {
        JsonObject o = new JsonObject();
        o.addProperty("file", file.getPath());
        JsonArray claimed = new JsonArray();
        JsonArray checks = new JsonArray();
        o.add("claimed", claimed);
        o.add("checks", checks);

        boolean auto = "auto".equals(profile);
        // In auto mode this NO_FLAVOUR value is never used.
        PDFAFlavour asked = auto ? PDFAFlavour.NO_FLAVOUR : flavour(profile);

        // A missing path or a directory gives an entry with empty claimed and checks arrays.
        if (!file.isFile()) {
            o.addProperty("error", "notFound");
            return o;
        }

        // Opening with NO_FLAVOUR lets getFlavours report what the file itself claims;
        // try-with-resources closes the parser on every path.
        try (PDFAParser parser = Foundries.defaultInstance()
                .createParser(file, PDFAFlavour.NO_FLAVOUR, PDFAFlavour.NO_FLAVOUR)) {
            // Drops null and NO_FLAVOUR and removes duplicates while keeping first-seen order,
            // e.g. [2b, 2b, ua1] becomes [2b, ua1].
            List<PDFAFlavour> flavours = new ArrayList<>();
            for (PDFAFlavour f : parser.getFlavours()) {
                if (f != null && f != PDFAFlavour.NO_FLAVOUR && !flavours.contains(f)) {
                    flavours.add(f);
                }
            }
            // Filled before the override below, so claimed lists the file's own claims even when a
            // fixed profile is used.
            flavours.forEach(f -> claimed.add(f.getId()));

            // A fixed profile replaces the claims; auto mode with no claims falls back to
            // defaultFlavour.
            if (!auto) {
                flavours = Collections.singletonList(asked);
            } else if (flavours.isEmpty()) {
                flavours = Collections.singletonList(defaultFlavour);
            }
            parser.setFlavours(flavours);

            PDFAValidator validator = Foundries.defaultInstance().createValidator(
                    flavours, maxLocations, false, true, false);
            // Each ValidationResult becomes one entry in checks.
            for (ValidationResult result : validator.validateAll(parser)) {
                checks.add(result(result));
            }
        } catch (EncryptedPdfException e) {
            o.addProperty("error", "encrypted");
        } catch (ModelParsingException e) {
            o.addProperty("error", "unreadable");
            o.addProperty("errorDetail", message(e));
        } catch (Exception | StackOverflowError | OutOfMemoryError e) {
            o.addProperty("error", message(e));
        }
        return o;
    }

    /**
     * Condenses one validation result: the failed checks grouped by standard and
     * clause, with counts, pages and a few affected objects each.
     */
    private JsonObject result(ValidationResult result) {
        // When vp is null, profileName is left out and every description is empty.
        ValidationProfile vp = result.getValidationProfile();

        JsonObject c = new JsonObject();
        c.addProperty("profile", result.getPDFAFlavour().getId());
        if (vp != null && vp.getDetails() != null) {
            c.addProperty("profileName", vp.getDetails().getName());
        }
        c.addProperty("compliant", result.isCompliant());

        Map<RuleId, Integer> counts = result.getFailedChecks();
        Map<String, JsonObject> rules = new LinkedHashMap<>();
        Map<String, TreeSet<Integer>> pages = new LinkedHashMap<>();
        Map<String, JsonArray> objects = new LinkedHashMap<>();
        // Rules are sorted by clause before insertion, and the LinkedHashMaps keep that order in
        // the output.
        List<RuleId> ids = new ArrayList<>(counts.keySet());
        ids.sort(PdfaValidator::compareClauses);
        int failedChecks = 0;
        for (RuleId id : ids) {
            // Rules are tracked under a string built from specification, clause and test number,
            // so assertions can find them again by the same key.
            String key = key(id);
            Rule rule = vp != null ? vp.getRuleByRuleId(id) : null;
            JsonObject r = new JsonObject();
            r.addProperty("specification",
                    id.getSpecification() != null ? id.getSpecification().getId() : "");
            r.addProperty("clause", id.getClause());
            r.addProperty("test", id.getTestNumber());
            r.addProperty("description", rule != null ? rule.getDescription() : "");
            r.addProperty("count", counts.get(id));
            // Sums the per-rule counts; unlike failedRules this counts individual failed checks.
            failedChecks += counts.get(id);
            rules.put(key, r);
            pages.put(key, new TreeSet<>());
            objects.put(key, new JsonArray());
        }
        // A second pass over assertions fills in messages, pages and objects; assertions that are
        // not FAILED, or whose rule is not among the failed checks, are skipped.
        for (TestAssertion a : result.getTestAssertions()) {
            if (a.getStatus() != TestAssertion.Status.FAILED) {
                continue;
            }
            String key = key(a.getRuleId());
            JsonObject r = rules.get(key);
            if (r == null) {
                continue;
            }
            // Only the first non-empty message per rule is kept as its representative error.
            if (!r.has("error") && a.getErrorMessage() != null && !a.getErrorMessage().isEmpty()) {
                r.addProperty("error", a.getErrorMessage());
            }
            String context = a.getLocation() != null ? a.getLocation().getContext() : null;
            if (context == null) {
                continue;
            }
            Matcher m = PAGE.matcher(context);
            if (m.find()) {
                // The page index in the context starts at zero and is reported from one:
                // "root.pages[0]" gives page 1; the TreeSet sorts the pages and removes
                // duplicates.
                pages.get(key).add(Integer.parseInt(m.group(1)) + 1);
            }
            // Objects are capped at five contexts per rule, but pages are still collected from
            // every failed assertion.
            if (objects.get(key).size() < 5) {
                objects.get(key).add(context);
            }
        }

        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : rules.entrySet()) {
            JsonArray p = new JsonArray();
            pages.get(e.getKey()).forEach(p::add);
            e.getValue().add("pages", p);
            e.getValue().add("objects", objects.get(e.getKey()));
            list.add(e.getValue());
        }
        c.addProperty("failedRules", list.size());
        c.addProperty("failedChecks", failedChecks);
        c.add("rules", list);
        return c;
    }

    private static String key(RuleId id) {
        return id.getSpecification() + "|" + id.getClause() + "|" + id.getTestNumber();
    }

    /**
     * Compares the dot-separated parts of two clauses numerically where both parse, else as
     * strings. For "6.2.10" against "6.2.9", 10 > 9 puts it after, where a plain string compare
     * would put it first. When one clause is a prefix of the other, the shorter one sorts first,
     * so "6.2" comes before "6.2.1"; equal clauses are ordered by test number.
     */
    private static int compareClauses(RuleId a, RuleId b) {
        String[] x = a.getClause().split("\\.");
        String[] y = b.getClause().split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int d;
            try {
                d = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            } catch (NumberFormatException e) {
                d = x[i].compareTo(y[i]);
            }
            if (d != 0) {
                return d;
            }
        }
        return x.length != y.length ? Integer.compare(x.length, y.length)
                : Integer.compare(a.getTestNumber(), b.getTestNumber());
    }

    private static PDFAFlavour flavour(String id) {
        PDFAFlavour f = PDFAFlavour.byFlavourId(id);
        // NO_FLAVOUR is rejected like an unknown id; the message lists the valid ids, and main
        // prints it before the usage text.
        if (f == null || f == PDFAFlavour.NO_FLAVOUR) {
            throw new IllegalArgumentException("Unknown profile " + id
                    + " - one of " + PDFAFlavour.getFlavourIds());
        }
        return f;
    }

    /**
     * Falls back to the exception type when there is no message.
     */
    private static String message(Throwable e) {
        String m = e.getMessage();
        // An empty message also falls back to the simple class name, e.g. a bare
        // NullPointerException gives "NullPointerException".
        return m != null && !m.isEmpty() ? m : e.getClass().getSimpleName();
    }

    private static String versionString() {
        Properties p = new Properties();
        // The name has no leading slash, so it is looked up next to this class in its package.
        try (InputStream in = PdfaValidator.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException ignored) {
            // the version is then reported as "?"
        }
        // "?" is shown when the resource is missing or cannot be read.
        return "veraPDF " + p.getProperty("verapdf.version", "?");
    }

    private static void notices() {
        // prints the bundled third-party notices
        try (InputStream in = PdfaValidator.class.getResourceAsStream("/THIRD-PARTY.txt")) {
            if (in != null) {
                // When the resource is missing, nothing is printed and no error is reported.
                System.out.write(in.readAllBytes());
            }
            System.out.flush();
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    private static void usage(PrintStream out) {
        out.println("Usage: java -jar pdfa-validator.jar [--profile auto|1a|1b|2a|2b|2u|3a|3b|3u|4|4e|4f|ua1|ua2|...]");
        out.println("         [--default 2b] [--max-locations 20] [--output report.json] file.pdf [file2.pdf ...]");
        out.println("  --profile auto  what the file claims to be (PDF/A, PDF/UA), else the --default profile");
        out.println("  --version, --notices (the bundled libraries and their licences)");
    }
}
