package cluster;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the application server's client-side naming, which jndi.properties names: finds the
 * cluster in the RMI registry at -Drmiregistry.host / -Drmiregistry.port. Each new context is tied
 * to one running instance, chosen by weighted round robin over the instances bound at that moment,
 * in name order. lookup(name) creates a session of the bean on that instance and returns an object
 * implementing the interface the name names, whose calls go to that session. When a lookup or a
 * call cannot reach its instance, it moves to another running instance and stays there. Context
 * methods other than lookup(String) are not supported.
 */
public class ClusterContextFactory implements InitialContextFactory {
    /** The round-robin turn, shared by every context of this JVM. */
    private static int turn;

    private interface Call {
        Object on(Instance instance) throws Exception;
    }

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Instance[] at = { choose(Set.of()) };
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                (context, method, args) -> {
                    if (!method.equals(Context.class.getMethod("lookup", String.class))) {
                        throw new OperationNotSupportedException(method.getName());
                    }
                    String name = (String) args[0];
                    String session = (String) call(at, instance -> instance.create(name));
                    Instance[] bean = { at[0] };
                    Class<?> type = Class.forName(name);
                    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) ->
                            call(bean, instance -> instance.invoke(session, m.getName(), m.getParameterTypes(), a)));
                });
    }

    /**
     * Makes the call on the instance at[0]; while it cannot reach that instance, moves at[0] to
     * another running one.
     */
    private static Object call(Instance[] at, Call call) throws Exception {
        Set<Instance> failed = new HashSet<>();
        while (true) {
            try {
                return call.on(at[0]);
            } catch (RemoteException e) {
                failed.add(at[0]);
                at[0] = choose(failed);
            }
        }
    }

    /**
     * The next turn of the weighted round robin over the bound instances, leaving out the failed
     * ones: each instance takes weight / (gcd of the weights) turns in a row.
     */
    private static synchronized Instance choose(Set<Instance> failed) throws NamingException {
        try {
            Registry registry = LocateRegistry.getRegistry(System.getProperty("rmiregistry.host"),
                    Integer.parseInt(System.getProperty("rmiregistry.port")));
            String[] names = registry.list();
            Arrays.sort(names);
            Map<Instance, Integer> weights = new LinkedHashMap<>();
            BigInteger unit = BigInteger.ZERO;
            for (String name : names) {
                Remote bound = registry.lookup(name);
                if (bound instanceof Instance && !failed.contains(bound)) {
                    int weight = ((Instance) bound).weight();
                    weights.put((Instance) bound, weight);
                    unit = unit.gcd(BigInteger.valueOf(weight));
                }
            }
            List<Instance> turns = new ArrayList<>();
            for (Map.Entry<Instance, Integer> entry : weights.entrySet()) {
                turns.addAll(Collections.nCopies(entry.getValue() / unit.intValue(), entry.getKey()));
            }
            if (turns.isEmpty()) {
                throw new ServiceUnavailableException("No running instance");
            }
            return turns.get(turn++ % turns.size());
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            NamingException unreachable = new ServiceUnavailableException("Cannot reach the cluster");
            unreachable.setRootCause(e);
            throw unreachable;
        }
    }
}
