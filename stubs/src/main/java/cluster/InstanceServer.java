package cluster;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import java.util.UUID;

import javax.naming.NameNotFoundException;

/**
 * Stand-in for a server instance of the application-server cluster: one JVM that CallbackServer
 * starts with the instance's name and weight, its output appended to the instance's server log.
 * Beans live in the store that all instances share: a file per session in the cluster's working
 * folder, read before every call and written after it.
 */
public class InstanceServer implements Instance {
    private final int weight;
    private final Path dir = Paths.get(System.getProperty("cluster.dir"));

    InstanceServer(int weight) {
        this.weight = weight;
    }

    public static void main(String[] args) throws Exception {
        Instance stub = (Instance) UnicastRemoteObject.exportObject(
                new InstanceServer(Integer.parseInt(args[1])), 0, null, LOOPBACK);
        LocateRegistry.getRegistry("localhost", Integer.getInteger("rmiregistry.port")).rebind(args[0], stub);
        System.out.println(args[0] + " started serving, process " + ProcessHandle.current().pid());
    }

    public int weight() {
        return weight;
    }

    public String create(String jndiName) throws Exception {
        Properties deployed = new Properties();
        try (Reader in = Files.newBufferedReader(dir.resolve(CallbackServer.DEPLOYED))) {
            deployed.load(in);
        }
        String bean = deployed.getProperty(jndiName);
        if (bean == null) {
            throw new NameNotFoundException(jndiName);
        }
        String session = UUID.randomUUID().toString();
        save(session, Class.forName(bean).getConstructor().newInstance());
        return session;
    }

    public Object invoke(String session, String method, Class<?>[] types, Object[] args) throws Exception {
        Object bean;
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(session(session)))) {
            bean = in.readObject();
        }
        try {
            return bean.getClass().getMethod(method, types).invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            save(session, bean);
        }
    }

    private Path session(String session) {
        return dir.resolve(CallbackServer.SESSIONS).resolve(session);
    }

    private void save(String session, Object bean) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(session(session)))) {
            out.writeObject(bean);
        }
    }
}
