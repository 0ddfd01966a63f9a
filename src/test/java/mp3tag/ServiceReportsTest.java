package mp3tag;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import webservice.WebServiceStandIn;

import static mp3tag.TestProgram.WEB_SERVICE_DIR;
import static mp3tag.TestProgram.linkFfmpeg;
import static mp3tag.TestProgram.startWebService;
import static mp3tag.TestProgram.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Outside developer mode the program sends the usage report at start and, when an error was
 * logged and the user allows it, the error report with the log at exit. The program runs in a
 * process of its own, so that it can exit.
 */
class ServiceReportsTest {

    /**
     * Starts the program in that process: Java's launcher refuses a JavaFX application class as main
     * class when JavaFX is on the class path.
     */
    public static void main(String[] args) {
        Main.main(args);
    }

    @Test
    void usageReportAtStartAndErrorReportAtExit() throws Exception {
        Path usageReports = WEB_SERVICE_DIR.resolve("usage-reports.jsonl");
        Path errorReports = WEB_SERVICE_DIR.resolve("error-reports.jsonl");
        Files.deleteIfExists(usageReports);
        Files.deleteIfExists(errorReports);
        // the service holds no release, so the update check at start logs an error
        Files.deleteIfExists(WEB_SERVICE_DIR.resolve("releases.json"));
        writeSettings("firstStart=false", "sendErrorData=true");
        linkFfmpeg(true);
        WebServiceStandIn webService = startWebService();
        Process program = null;
        try {
            List<String> command = List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                    "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                    "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                    "-cp", System.getProperty("java.class.path"), ServiceReportsTest.class.getName());
            program = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("program.log")).start();

            WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> usageReports.toFile().length() > 0);
            JSONObject usage = new JSONObject(Files.readAllLines(usageReports).get(0));
            assertEquals("4.9.0", usage.getString("version"));
            assertEquals("1", usage.getString("count"));
            assertEquals("true", usage.getString("errorReportStatus"));

            // time for the update check to fail; then the program ends, and its shutdown hook sends the report
            Thread.sleep(3000);
            program.destroy();
            assertTrue(program.waitFor(30, TimeUnit.SECONDS));
            assertTrue(Files.exists(errorReports), "no error report");
            JSONObject report = new JSONObject(Files.readAllLines(errorReports).get(0));
            assertEquals("4.9.0", report.getString("version"));
            assertTrue(report.getString("log_data").contains("ERROR"), report.getString("log_data"));
        } finally {
            if (program != null) {
                program.destroyForcibly();
            }
            Files.deleteIfExists(usageReports);
            Files.deleteIfExists(errorReports);
            webService.stop();
        }
    }
}
