/*
 * Runs the cluster that clients command over RMI. The constructor wipes and recreates the working
 * folder and creates the registry; main then binds this object, deploys the cart beans, and
 * creates and starts three instances. The weights map lists the known instances and the running
 * map holds the processes launched for them, and every public instance method is synchronized on
 * this object. startInstance returns only once the new process has bound its name in the registry,
 * and throws if the process exits first. end waits for the process to exit before it unbinds the
 * name.
 */
package cluster;

import com.sun.dft.glassfish.ipc.api.CallbackService;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for the application-server cluster and the callback server that commands it. Its main
 * creates the RMI registry on -Drmiregistry.port, binds this CallbackService as "CallbackServer"
 * and sets up a fresh cluster in the working folder -Dcluster.dir: instance101, instance102 and
 * instance103, weight 100 each, the cart application deployed, all started. Each instance is an
 * InstanceServer process whose output goes to its server log, INSTANCE/server.log in that folder.
 */
public class CallbackServer implements CallbackService {
    static final String DEPLOYED = "deployed.properties";
    static final String SESSIONS = "sessions";

    /**
     * The applications that can be deployed: JNDI names, each with its bean class.
     */
    private static final Map<String, String> APPLICATIONS = Map.of(
            "cart", "cart.ejb.CartRemote=cart.ejb.CartBean\n",
            "LotteryAnnotation",
            "enterprise.lottery_annotation_ejb_stateful.Lottery=enterprise.lottery_annotation_ejb_stateful.LotteryBean\n"
            + "enterprise.lottery_annotation_ejb_stateless.Dice=enterprise.lottery_annotation_ejb_stateless.DiceBean\n");

    private final Path dir;
    private final int port;
    private final Registry registry;
    /** Weight of each instance, in the order the instances were created. */
    private final Map<String, String> weights = new LinkedHashMap<>();
    private final Map<String, Process> running = new HashMap<>();

    CallbackServer(Path dir, int port) throws IOException {
        this.dir = dir;
        this.port = port;
        if (Files.exists(dir)) {
            delete(dir);
        }
        Files.createDirectories(dir.resolve(SESSIONS));
        Files.createFile(dir.resolve(DEPLOYED));
        registry = LocateRegistry.createRegistry(port, null, Instance.LOOPBACK);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "localhost");
        int port = Integer.getInteger("rmiregistry.port");
        CallbackServer server = new CallbackServer(
                Paths.get(System.getProperty("cluster.dir", "target/cluster")).toAbsolutePath(), port);
        server.registry.rebind("CallbackServer", UnicastRemoteObject.exportObject(server, 0, null, Instance.LOOPBACK));
        Runtime.getRuntime().addShutdownHook(new Thread(server::endAll));
        server.deployAppsRetrieveClientJar("cart");
        for (String name : List.of("instance101", "instance102", "instance103")) {
            server.createInstance(name, "100");
        }
        server.startCluster();
        System.out.println("Cluster ready on port " + port + " in " + server.dir);
    }

    public synchronized void killInstance(String instanceName) throws RemoteException {
        end(instanceName, true);
    }

    public synchronized void stopInstance(String instanceName) throws RemoteException {
        end(instanceName, false);
    }

    /**
     * Ends the instance's process, if it runs, and unbinds it.
     */
    private void end(String instanceName, boolean kill) throws RemoteException {
        weight(instanceName);
        Process process = running.remove(instanceName);
        if (process != null) {
            if (kill) {
                process.destroyForcibly();
            } else {
                process.destroy();
            }
            process.onExit().join();
            try {
                registry.unbind(instanceName);
            } catch (NotBoundException e) {
                // it ended before it bound itself
            }
        }
    }

    /**
     * Ends every instance, when the stand-in itself ends.
     */
    private synchronized void endAll() {
        running.values().forEach(Process::destroyForcibly);
    }

    public synchronized void startInstance(String instanceName) throws RemoteException {
        String weight = weight(instanceName);
        Process process = running.get(instanceName);
        if (process != null && process.isAlive()) {
            return;
        }
        try {
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Djava.rmi.server.hostname=localhost",
                    "-Drmiregistry.port=" + port, "-Dcluster.dir=" + dir,
                    InstanceServer.class.getName(), instanceName, weight)
                    .redirectErrorStream(true).redirectOutput(Redirect.appendTo(log(instanceName).toFile())).start();
            running.put(instanceName, process);
            while (!Arrays.asList(registry.list()).contains(instanceName)) {
                if (!process.isAlive()) {
                    throw new RemoteException(instanceName + " did not start, see " + log(instanceName));
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new RemoteException("Cannot start " + instanceName, e);
        }
    }

    public synchronized void createInstance(String instanceName, String weight) throws RemoteException {
        if (weights.containsKey(instanceName)) {
            throw new RemoteException(instanceName + " exists already");
        }
        try {
            Files.createDirectories(log(instanceName).getParent());
            Files.createFile(log(instanceName));
        } catch (IOException e) {
            throw new RemoteException("Cannot create " + instanceName, e);
        }
        weights.put(instanceName, weight);
    }

    public synchronized void deleteInstance(String instanceName) throws RemoteException {
        end(instanceName, true);
        weights.remove(instanceName);
        try {
            delete(log(instanceName).getParent());
        } catch (IOException e) {
            throw new RemoteException("Cannot delete the folder of " + instanceName, e);
        }
    }

    public synchronized void startCluster() throws RemoteException {
        for (String instanceName : weights.keySet()) {
            startInstance(instanceName);
        }
    }

    /**
     * Deploys the application named by the path's file name; every instance finds its beans from
     * then on.
     */
    public synchronized void deployAppsRetrieveClientJar(String appName) throws RemoteException {
        // No client jar is produced here. A path such as apps/cart.ear is cut to cart, and that
        // application's name=class lines are appended to deployed.properties, which
        // InstanceServer.create reads on each lookup.
        String application = Paths.get(appName).getFileName().toString().replaceFirst("\\.ear$", "");
        String beans = APPLICATIONS.get(application);
        if (beans == null) {
            throw new RemoteException("No application " + application);
        }
        try {
            Files.writeString(dir.resolve(DEPLOYED), beans, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RemoteException("Cannot deploy " + application, e);
        }
    }

    public synchronized String findInstanceWithMessageInLog(String searchString) throws RemoteException {
        for (String instanceName : weights.keySet()) {
            if (findInInstanceServerLog(instanceName, searchString) > 0) {
                return instanceName;
            }
        }
        return null;
    }

    public synchronized int findInInstanceServerLog(String instanceName, String searchString) throws RemoteException {
        weight(instanceName);
        try (Stream<String> lines = Files.lines(log(instanceName), StandardCharsets.ISO_8859_1)) {
            return (int) lines.filter(line -> line.contains(searchString)).count();
        } catch (IOException e) {
            throw new RemoteException("Cannot read the log of " + instanceName, e);
        }
    }

    public synchronized List<String> getInstancesInCluster() {
        return new ArrayList<>(weights.keySet());
    }

    public synchronized String getInstanceName(Integer index) {
        return getInstancesInCluster().get(index);
    }

    /**
     * The instance's weight; an unknown instance is a RemoteException.
     */
    private String weight(String instanceName) throws RemoteException {
        String weight = weights.get(instanceName);
        if (weight == null) {
            throw new RemoteException("No instance " + instanceName);
        }
        return weight;
    }

    private Path log(String instanceName) {
        return dir.resolve(instanceName).resolve("server.log");
    }

    private static void delete(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
