/*
 * Gives tests static access to a remote control service, looked up by name in an RMI registry, for
 * managing server instances and a cluster and for searching server logs. The first call to any
 * public method resolves the remote stub and caches it in a static field that every later call
 * reuses. The system properties rmiregistry.port and rmiregistry.host must be set before that
 * first call. Each public method logs the call, forwards its arguments unchanged to the matching
 * remote method and returns its result; on a RemoteException it logs the error and rethrows the
 * same exception.
 */
package com.sun.dft.glassfish.ipc.api;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallbackClient {
    /**
     * Shared stub reused by every wrapper method; it is assigned only after a successful lookup
     * and cast, so null means no lookup has succeeded yet.
     */
    static CallbackService callback = null;
    static Logger logger = Logger.getLogger("CallbackClient");

    /**
     * Returns the cached stub, or resolves it on first use; a failed attempt leaves the cache
     * null, so the next call tries the whole lookup again.
     */
    private static CallbackService getCallbackService() {
        if (callback == null) {
            // Initialize Callback Service
            try {
                // If the port property is missing or not a number, parseInt throws
                // NumberFormatException, which the catch below wraps into a RuntimeException.
                int registryPort = Integer.parseInt(System.getProperty("rmiregistry.port"));
                String registryHost = System.getProperty("rmiregistry.host");

                // Creating the registry reference does not contact the registry, and a null host
                // means the local host, so an unreachable registry only fails at the lookup below.
                Registry registry = LocateRegistry.getRegistry(registryHost, registryPort);
                logger.info("Resolving CallbackServer");
                callback = (CallbackService) registry.lookup("CallbackServer");
                logger.info("Resolved CallbackServer");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error looking up CallbackServer", ex);
                // The wrapper is unchecked, so lookup failures pass through callers' throws
                // RemoteException clauses and reach the caller without being logged a second time.
                throw new RuntimeException(ex);
            }
        }
        return callback;
    }

    /**
     * Same pattern as every wrapper below: only a RemoteException from the remote call is logged
     * and rethrown, while lookup failures arrive as RuntimeException.
     */
    public static void killInstance(String instanceName) throws RemoteException {
        try {
            logger.info("Invoking CallbackServer.killInstance on instance " + instanceName);
            getCallbackService().killInstance(instanceName);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.killInstance(" + instanceName + ")", ex);
            throw ex;
        }
    }

    public static void startInstance(String instanceName) throws RemoteException {
      try {
            logger.info("Invoking CallbackServer.startInstance on instance " + instanceName);
            getCallbackService().startInstance(instanceName);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.startInstance(" + instanceName + ")", ex);
            throw ex;
        }
    }

    public static void stopInstance(String instanceName) throws RemoteException {
      try {
            logger.info("Invoking CallbackServer.stopInstance on instance " + instanceName);
            getCallbackService().stopInstance(instanceName);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.stopInstance(" + instanceName + ")", ex);
            throw ex;
        }
    }
    /**
     * The weight is sent as a string with no parsing or checking here; only the instance name
     * appears in the log messages.
     */
    public static void createInstance(String instanceName,String weight) throws RemoteException {
      try {
            logger.info("Invoking CallbackServer.createInstance on instance " + instanceName);
            getCallbackService().createInstance(instanceName,weight);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.createInstance(" + instanceName + ")", ex);
            throw ex;
        }
    }

    public static void deleteInstance(String instanceName) throws RemoteException {
      try {
            logger.info("Invoking CallbackServer.deleteInstance on instance " + instanceName);
            getCallbackService().deleteInstance(instanceName);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.deleteInstance(" + instanceName + ")", ex);
            throw ex;
        }
    }

    public static void startCluster() throws RemoteException {
        try {
            logger.info("Invoking CallbackServer.startCluster ");
            getCallbackService().startCluster();
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.startCluster", ex);
            throw ex;

        }
    }

    public static void deployAppsRetrieveClientJar(String appName) throws RemoteException {
        try {
            logger.info("Invoking CallbackServer.deployAppsRetrieveClientJar ");
            getCallbackService().deployAppsRetrieveClientJar(appName);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.deployAppsRetrieveClientJar", ex);
            throw ex;

        }
    }

    /**
     * This methods returns the name of the instance where the logline is
     * req.. is complete logline to be matched
     */
    public static String findInstanceWithMessageInLog(String message) throws RemoteException {
        try {
            logger.info("Invoking CallbackServer.findInstanceWithMessageInLog");
            // The remote result is returned as is; what it holds when no instance matches is
            // decided by the service.
            return getCallbackService().findInstanceWithMessageInLog(message);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.findInstanceWithMessageInLog("+ message + ")", ex);
            throw ex;
        }
    }

    /*
     *  Returns the number of lines where the searchString is there in
     */
    public static int findInInstanceServerLog(String instanceName,String searchString) throws RemoteException {
        try {
            logger.info("Invoking CallbackServer.findInInstanceServerLog");
            // Returns the count computed remotely; the error log below records only the search
            // string, not the instance name.
            return getCallbackService().findInInstanceServerLog(instanceName,searchString);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.findInInstanceServerLog("+ searchString + ")", ex);
            throw ex;
        }
    }

    public static List<String> getInstancesInCluster() throws RemoteException {
        try {
            logger.info("Invoking CallbackServer.getInstancesInCluster");
            return getCallbackService().getInstancesInCluster();
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.getInstancesInCluster", ex);
            throw ex;
        }
    }

    /**
     * The index is boxed, so a null value is forwarded to the service unchanged.
     */
    public static String getInstanceName(Integer index) throws RemoteException {
        try {
            logger.info("Invoking CallbackServer.getInstancename");
            return getCallbackService().getInstanceName(index);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "Error invoking CallbackServer.getInstanceName", ex);
            throw ex;
        }
    }
    /**
     * Manual check that kills an instance and then starts it again, in that order; the required
     * system properties must be set when launching it, and a RemoteException from either step is
     * logged, not thrown, so the start is skipped if the kill fails.
     */
    public static void main(String[] args) {
        try {

           killInstance("instance102");
           startInstance("instance102");
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

    }
}
