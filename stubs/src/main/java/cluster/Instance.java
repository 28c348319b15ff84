package cluster;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Stand-in for a server instance of the application-server cluster, as its remote object that each
 * running instance binds in the RMI registry under its instance name.
 */
public interface Instance extends Remote {
    /**
     * Servers of the stand-in listen on loopback only.
     */
    RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    /**
     * The load-balancing weight the instance was created with.
     */
    int weight() throws RemoteException;

    /**
     * Creates a bean of a deployed application for the JNDI name and a session for it, and returns
     * the session's id. A name that no deployed application holds is a NameNotFoundException.
     */
    String create(String jndiName) throws Exception;

    /**
     * Calls the method on the session's bean. An exception the bean throws is thrown as it is.
     */
    Object invoke(String session, String method, Class<?>[] types, Object[] args) throws Exception;
}
