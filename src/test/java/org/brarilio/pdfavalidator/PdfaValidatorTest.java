/*
 * Tests PdfaValidator end to end by calling its main with arguments and checking the JSON report,
 * standard output, or the exit status and error text. run adds --output pointing at report.json in
 * the per-test folder, calls main in this JVM, and parses the "files" array, indexed here in
 * input-path order. stdout captures one option's printed text, exec launches a child java process
 * for paths that exit, and profiles reduces a file entry to its checked profile names.
 */
package org.brarilio.pdfavalidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as a user does: through main, with the report written by --output and read
 * back, or in a child JVM where main ends in System.exit.
 */
class PdfaValidatorTest {

    /**
     * These paths are relative to the working directory, so the tests must run from the project
     * root.
     */
    private static final String DATA = "src/test/resources/";
    private static final String UNCLAIMED = DATA + "unclaimed.pdf";
    private static final String PDFA1B = DATA + "pdfa1b.pdf";

    /**
     * JUnit gives each test a fresh empty folder, so no test reads another test's report.json.
     */
    @TempDir
    Path dir;

    @Test
    void autoProfileChecksClaimElseDefault() throws Exception {
        // UNCLAIMED has no PDF/A claim, so it falls back to 2b, while PDFA1B claims 1b and is
        // checked only against that.
        JsonArray files = run(UNCLAIMED, PDFA1B);
        assertEquals(new JsonArray(), files.get(0).getAsJsonObject().get("claimed"));
        assertEquals(List.of("2b"), profiles(files.get(0)));
        // The claim is compared as JSON text, so the exact array form ["1b"] is checked.
        assertEquals("[\"1b\"]", files.get(1).getAsJsonObject().get("claimed").toString());
        assertEquals(List.of("1b"), profiles(files.get(1)));
    }

    @Test
    void fixedProfileReplacesClaims() throws Exception {
        // --profile replaces the claim for checking, but the report still records the file's own
        // claim of 1b.
        JsonObject file = run("--profile", "3b", PDFA1B).get(0).getAsJsonObject();
        assertEquals(List.of("3b"), profiles(file));
        assertEquals("[\"1b\"]", file.get("claimed").toString());
    }

    @Test
    void defaultProfileAppliesToUnclaimedFilesOnly() throws Exception {
        // --default affects only unclaimed files, so the 1b file keeps its claimed profile.
        JsonArray files = run("--default", "1a", UNCLAIMED, PDFA1B);
        assertEquals(List.of("1a"), profiles(files.get(0)));
        assertEquals(List.of("1b"), profiles(files.get(1)));
    }

    @Test
    void maxLocationsLimitsObjectsNotCount() throws Exception {
        JsonObject rgb = run("--max-locations", "1", UNCLAIMED).get(0).getAsJsonObject()
                .getAsJsonArray("checks").get(0).getAsJsonObject()
                .getAsJsonArray("rules").get(2).getAsJsonObject();
        assertEquals("6.2.4.3", rgb.get("clause").getAsString());
        assertEquals(1, rgb.getAsJsonArray("objects").size());
        // With a limit of 1, the object list holds one entry while count still reports all 7
        // failures.
        assertEquals(7, rgb.get("count").getAsInt());
    }

    @Test
    void outputInMissingFolderExits3() throws Exception {
        // The missing "none" subfolder makes the write fail, and main then exits with status 3, so
        // a child JVM is needed.
        Exit exit = exec("--output", dir.resolve("none/r.json").toString(), PDFA1B);
        assertEquals(3, exit.code);
        assertTrue(exit.stderr.startsWith("Writing the report failed"), exit.stderr);
    }

    @Test
    void versionNoticesAndHelp() {
        String version = stdout("--version");
        // \R accepts any line break, so the check passes with LF or CRLF output.
        assertTrue(version.matches("veraPDF \\d+\\.\\d+\\.\\d+\\R"), version);
        String notices = stdout("--notices");
        assertTrue(notices.contains("org.verapdf:validation-model") && notices.contains("Gson"), notices);
        // The notices must list runtime libraries only, so a test-only dependency showing up fails
        // here.
        assertFalse(notices.contains("junit"), notices);
        assertTrue(stdout("--help").startsWith("Usage: java -jar pdfa-validator.jar"));
    }

    @Test
    void badArgumentsExit2WithUsage() throws Exception {
        // Each row holds the expected stderr prefix followed by the arguments, and the last row
        // has no arguments at all.
        String[][] cases = {{"Unknown option --bogus", "--bogus", PDFA1B},
                {"Unknown profile 9z", "--profile", "9z", PDFA1B}, {"No input file"}};
        for (String[] c : cases) {
            // Dropping the prefix leaves the arguments, which for {"No input file"} is an empty
            // array.
            Exit exit = exec(Arrays.copyOfRange(c, 1, c.length));
            assertEquals(2, exit.code, exit.stderr);
            assertTrue(exit.stderr.startsWith(c[0]) && exit.stderr.contains("Usage:"), exit.stderr);
        }
    }

    @Test
    void fileErrorsAreReportedWhileOthersAreChecked() throws Exception {
        // Files that cannot be opened get an error entry instead of checks, and the remaining
        // paths are still processed.
        JsonArray files = run(DATA + "missing.pdf", DATA + "encrypted.pdf", DATA + "notpdf.pdf",
                UNCLAIMED);
        assertEquals("notFound", files.get(0).getAsJsonObject().get("error").getAsString());
        assertEquals("encrypted", files.get(1).getAsJsonObject().get("error").getAsString());
        JsonObject notPdf = files.get(2).getAsJsonObject();
        assertEquals("unreadable", notPdf.get("error").getAsString());
        assertFalse(notPdf.get("errorDetail").getAsString().isEmpty());
        assertFalse(files.get(3).getAsJsonObject().has("error"));
        assertEquals(List.of("2b"), profiles(files.get(3)));
    }

    @Test
    void rulesAreOrderedCountedAndLocated() throws Exception {
        JsonObject check = run(UNCLAIMED).get(0).getAsJsonObject()
                .getAsJsonArray("checks").get(0).getAsJsonObject();
        List<String> order = new ArrayList<>();
        int sum = 0;
        for (JsonElement e : check.getAsJsonArray("rules")) {
            JsonObject r = e.getAsJsonObject();
            // Joining clause and test number, as in "6.1.2-2", checks rule identity and order in
            // one list.
            order.add(r.get("clause").getAsString() + "-" + r.get("test").getAsInt());
            sum += r.get("count").getAsInt();
        }
        assertEquals(Arrays.asList("6.1.2-2", "6.1.3-1", "6.2.4.3-2", "6.2.4.3-4", "6.2.11.4.1-1",
                "6.6.2.1-1"), order);
        // failedChecks must equal the sum of per-rule counts, and failedRules the number of rule
        // entries.
        assertEquals(sum, check.get("failedChecks").getAsInt());
        assertEquals(order.size(), check.get("failedRules").getAsInt());
        JsonObject rgb = check.getAsJsonArray("rules").get(2).getAsJsonObject();
        assertEquals("[1,2]", rgb.get("pages").toString());
        assertEquals(5, rgb.getAsJsonArray("objects").size());
    }

    private JsonArray run(String... args) throws Exception {
        Path out = dir.resolve("report.json");
        List<String> all = new ArrayList<>(List.of("--output", out.toString()));
        all.addAll(List.of(args));
        PdfaValidator.main(all.toArray(new String[0]));
        return JsonParser.parseString(Files.readString(out)).getAsJsonObject().getAsJsonArray("files");
    }

    private static List<String> profiles(JsonElement file) {
        List<String> list = new ArrayList<>();
        file.getAsJsonObject().getAsJsonArray("checks")
                .forEach(c -> list.add(c.getAsJsonObject().get("profile").getAsString()));
        return list;
    }

    private static String stdout(String option) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes all printed text reach the buffer before it is decoded below.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            PdfaValidator.main(new String[] {option});
        } finally {
            // Restoring in finally keeps later tests printing normally even if main throws.
            System.setOut(old);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static final class Exit {
        int code;
        String stderr;
    }

    /** Runs main in a child JVM, as its System.exit would end this one. */
    private static Exit exec(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), PdfaValidator.class.getName()));
        command.addAll(List.of(args));
        // Discarding stdout leaves only stderr piped, and reading it fully before waitFor keeps
        // the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Exit exit = new Exit();
        exit.stderr = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns the status the child passed to System.exit.
        exit.code = p.waitFor();
        return exit;
    }
}
