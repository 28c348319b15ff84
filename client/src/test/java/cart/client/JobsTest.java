/*
 * Runs the cart clients end to end: each test starts a cluster.CallbackServer JVM with its own
 * folder under target, may stop instances through its RMI CallbackService, runs a client main
 * class in a second JVM and checks the lines that client printed. The dir field is the state run
 * shares with the tests: java() logs into it, and callbackClientRestartsInstance102 reads an
 * instance's server log from it after run returns. The last two tests call client code in the test
 * JVM, with no cluster started.
 */
package cart.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.dft.glassfish.ipc.api.CallbackClient;
import com.sun.dft.glassfish.ipc.api.CallbackService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each job of the README against a cluster stand-in started fresh for it; the client runs in its
 * own JVM, as its static state (callback stub, round-robin turn) needs.
 */
class JobsTest {
    /**
     * matches() must cover the whole line, so a line with extra text around this phrase is not
     * counted.
     */
    private static final Pattern HANDLED = Pattern.compile("Instance (\\S+) handled (\\d+) requests");

    /**
     * Set by each run call before any process starts; java() needs it for stderr.log. The folder
     * is not deleted afterwards, so a test can read the instance logs once run returns.
     */
    private Path dir;

    private List<String> run(String... main) throws Exception {
        return run(List.of(), main);
    }

    /**
     * Starts a cluster stand-in on a free loopback port, stops the given instances of it, runs the
     * main class with its arguments against it, ends the cluster and returns the lines the client
     * printed.
     */
    private List<String> run(List<String> stopped, String... main) throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed again so the cluster can
        // create its registry on that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Files.createTempDirectory fails if target does not exist in the working directory.
        dir = Files.createTempDirectory(Paths.get("target"), "cluster").toAbsolutePath();
        Process cluster = java(port, "-Dcluster.dir=" + dir, "cluster.CallbackServer");
        try {
            // Blocks until the cluster prints its first line, which its main prints only after all
            // three instances are bound; null means the cluster ended before that.
            String ready = new BufferedReader(new InputStreamReader(cluster.getInputStream())).readLine();
            assertTrue(ready != null && ready.startsWith("Cluster ready"), "cluster did not start: " + ready);
            CallbackService callback = (CallbackService) LocateRegistry.getRegistry("localhost", port).lookup("CallbackServer");
            // stopInstance returns only once the process has exited and been unbound, so the
            // client's naming never picks these instances.
            for (String instance : stopped) {
                callback.stopInstance(instance);
            }
            Process client = java(port, main);
            // readAllBytes returns only when the client closes its output, that is when it ends,
            // so waitFor then returns at once. The client's errors go to stderr.log instead.
            List<String> lines = new String(client.getInputStream().readAllBytes()).lines().toList();
            client.waitFor();
            return lines;
        } finally {
            cluster.destroy();
            cluster.waitFor();
        }
    }

    /**
     * Every process uses the test's own java binary and class path and gets the registry host and
     * port as properties; args may begin with further -D options, as the cluster's do, before the
     * main class.
     */
    private Process java(int port, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Drmiregistry.host=localhost", "-Drmiregistry.port=" + port));
        command.addAll(List.of(args));
        // All processes of one run append their errors to the same stderr.log in dir.
        return new ProcessBuilder(command).redirectError(Redirect.appendTo(dir.resolve("stderr.log").toFile())).start();
    }

    /**
     * Each expected line must equal a whole printed line; their order is not checked.
     */
    private static void assertPrinted(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), "no line \"" + line + "\" in:\n" + String.join("\n", out));
        }
    }

    /** Requests each instance handled, from the client's "Instance X handled N requests" lines. */
    private static Map<String, Integer> handled(List<String> out) {
        Map<String, Integer> counts = new HashMap<>();
        for (String line : out) {
            Matcher m = HANDLED.matcher(line);
            if (m.matches()) {
                // A later line for the same instance replaces the earlier count.
                counts.put(m.group(1), Integer.valueOf(m.group(2)));
            }
        }
        return counts;
    }

    /**
     * The jobs whose verdict is one line before "PASS": the main class with its argument, and that line.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            cluster.AppClient cart.client.CartClient                                   | Items in cart : [iphone-4g, usb-cable]
            cart.client.CartFailoverClient                                             | Total 100
            cart.client.CartFailoverClient DynamicICAccess                             | Total 1
            cart.client.CartFailoverClientDynamicCluster ICFailover                    | Total 100
            cart.client.CartFailoverClientDynamicCluster DynamicICAccess               | Total 100
            cart.client.CartFailoverClientDynamicClusterRemoveInstance ICFailover      | Total 99
            cart.client.CartFailoverClientDynamicClusterRemoveInstance DynamicICAccess | Total 100
            cart.client.CartLBClient                                                   | Total 100
            cart.client.CartLBClient Sticky                                            | Sticky Test PASSED
            cart.client.CartLBClient InstanceRestart                                   | Total 100
            cart.client.CartLBClientDynamicCluster Sticky                              | Sticky Test PASSED
            cart.client.CartLBClientDynamicCluster InstanceRestart                     | Total 100
            """)
    void job(String command, String verdict) throws Exception {
        // The command splits on single spaces into the main class and its arguments; for
        // cluster.AppClient the client class is an argument, so its @EJB fields are filled before
        // its main runs.
        assertPrinted(run(command.split(" ")), verdict, "PASS");
    }

    @Test
    void removeInstanceLeavesOutWhatTheDeletedInstanceLogged() throws Exception {
        // instance101 alone serves the first two carts, so its deletion takes two entries away.
        List<String> out = run(List.of("instance102", "instance103"),
                "cart.client.CartFailoverClientDynamicClusterRemoveInstance", "ICFailover");
        // With all three instances running, the same job prints Total 99 (see the job rows); here
        // the two entries give 100 - 2 = 98.
        assertPrinted(out, "Total 98", "PASS");
    }

    @Test
    void dynamicClusterLoadBalancing() throws Exception {
        List<String> out = run("cart.client.CartLBClientDynamicCluster");
        assertPrinted(out, "Total 500", "PASS");
        // A single failed balancing check prints this line, even when the total is right.
        assertFalse(out.contains("LB Test Failed"), String.join("\n", out));
    }

    @Test
    void dynamicClusterWeighted() throws Exception {
        List<String> out = run("cart.client.CartLBClientDynamicCluster", "Weighted");
        assertPrinted(out, "Total 500", "PASS");
        Map<String, Integer> counts = handled(out);
        // An instance with no "handled" line gives null here, and unboxing it fails the test with
        // a NullPointerException.
        assertTrue(counts.get("instance105") > counts.get("instance104"), counts.toString());
        for (String earlier : List.of("instance101", "instance102", "instance103")) {
            assertTrue(counts.get("instance104") > counts.get(earlier), counts.toString());
        }
    }

    @Test
    void callbackClientRestartsInstance102() throws Exception {
        // Only the side effect matters: the client's output is ignored and the check is on
        // instance102's log.
        run("com.sun.dft.glassfish.ipc.api.CallbackClient");
        List<String> log = Files.readAllLines(dir.resolve("instance102").resolve("server.log"));
        // Each start line carries the pid, and the log is appended to across restarts, so two
        // distinct lines mean two separate processes: the first start and the restart.
        assertEquals(2, log.stream().filter(line -> line.startsWith("instance102 started serving")).distinct().count(),
                String.join("\n", log));
    }

    @Test
    void callbackClientWithoutRegistryPortFails() {
        // Runs in the test JVM, which java() never gives the registry properties.
        assertThrows(RuntimeException.class, () -> CallbackClient.startInstance("instance102"));
    }

    @Test
    void unknownScenarioRunsNothing() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the clients print in this JVM; finally restores System.out even when a
        // main throws.
        System.setOut(new PrintStream(printed));
        try {
            CartFailoverClient.main(new String[] { "Bogus" });
            CartFailoverClientDynamicCluster.main(new String[] { "Bogus" });
            CartFailoverClientDynamicClusterRemoveInstance.main(new String[] { "Bogus" });
            CartLBClient.main(new String[] { "Bogus" });
            CartLBClientDynamicCluster.main(new String[] { "Bogus" });
        } finally {
            System.setOut(out);
        }
        // An unknown scenario must print nothing at all, not even an error line.
        assertEquals("", printed.toString());
    }
}
