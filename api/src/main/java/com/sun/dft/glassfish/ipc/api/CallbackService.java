package com.sun.dft.glassfish.ipc.api;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Remote contract bound as "CallbackServer". Every method declares RemoteException as RMI
 * requires, and arguments and results cross by serialization.
 */
public interface CallbackService extends Remote {

    /**
     * Kill a named instance
     */
    public void killInstance(String instanceName) throws RemoteException;

    /**
     * Start a named instance
     */
    public void startInstance(String instanceName) throws RemoteException;

    /**
     * Stop a named instance
     */
    public void stopInstance(String instanceName) throws RemoteException;

     /**
     * create a named instance
     */
    public void createInstance(String instanceName,String weight) throws RemoteException;

     /**
     * delete a named instance
     */
    public void deleteInstance(String instanceName) throws RemoteException;

    /**
     * Start cluster
     */
    public void startCluster() throws RemoteException;

    /**
     * Deploy apps and retrieve client jars
     */
    public void deployAppsRetrieveClientJar(String appName) throws RemoteException;

    /**
     * This methods returns the name of the instance where the logline is
     * req.. is complete logline to be matched
     */
    public String findInstanceWithMessageInLog(String searchString) throws RemoteException;

    /**
     * Find the instanceName and return the number of lines of searchString
     */
    public int findInInstanceServerLog(String instanceName,String searchString) throws RemoteException;
    /**
     * Get the list of instances in cluster
     */
    public List<String> getInstancesInCluster() throws RemoteException;

    /**
     * Map the callback instance names to client.
     */
    public String getInstanceName(Integer index) throws RemoteException;
}
