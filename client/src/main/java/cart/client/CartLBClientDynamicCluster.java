/*
 * Drives a remote cart bean from a standalone client to check how calls spread across a cluster
 * that is grown, restarted or has a member killed during the run, printing PASS or FAIL. main
 * picks a mode from the first argument; each mode does a JNDI lookup, narrows the result into the
 * shared static cart field and adds items. CallbackClient then changes the cluster partway
 * through. Each mode ends by reading instance server logs to see which instance handled the calls.
 */
package cart.client;

import cart.ejb.CartRemote;

import com.sun.dft.glassfish.ipc.api.CallbackClient;

import java.util.List;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class CartLBClientDynamicCluster {
    /**
     * Overwritten by every lookup, so it always holds the reference from the most recent pass.
     */
    private static cart.ejb.CartRemote cart;

    public static void main(String[] args){
        CartLBClientDynamicCluster cartLBClient = new CartLBClientDynamicCluster();
        // With no arguments the IC run is used; an argument matching none of the four modes ends
        // main without running anything.
        String policy = "IC";
        if (args != null && args.length > 0) {
            policy = args[0];
        } 
        if("IC".equalsIgnoreCase(policy)) {
            System.out.println("Inside IC");
            cartLBClient.runLBTest(policy);
        }
        else if("Weighted".equalsIgnoreCase(policy)){
            cartLBClient.runLBTest(args[0]);
        }
        else if("Sticky".equalsIgnoreCase(policy)){
            cartLBClient.runStickyTest();
        }
        else if("InstanceRestart".equalsIgnoreCase(policy)){
            cartLBClient.runInstanceRestartTest();
        }      
    }

    private InitialContext ic = null;

    /**
     * Runs 500 passes, each with a fresh lookup and three addItem calls. On pass index 100 it
     * creates instance104 and instance105, passing "100"/"100" for IC and "200"/"300" otherwise,
     * then starts the cluster. It then counts "iphone-4g" entries per instance log.
     */
    private void runLBTest(String policy){
        for(int j=0;j<500;j++) { //  Increase this if you wanna see some action. :)
            try {
                InitialContext ic = new InitialContext();
                Object ref = ic.lookup("cart.ejb.CartRemote");
                cart = (cart.ejb.CartRemote) PortableRemoteObject.narrow(ref, cart.ejb.CartRemote.class);
                System.out.println("Adding items to cart");
                cart.addItem("iphone-4g");
                cart.addItem("iphone-charger");
                cart.addItem("usb-cable");
                // Runs once, on the 101st pass; the first 100 passes see only the cluster as it
                // was at start.
                if(j==100) {
                    if (policy.equalsIgnoreCase("IC")) {
                        CallbackClient.createInstance("instance104","100");
                        CallbackClient.createInstance("instance105","100");
                    } else {
                        CallbackClient.createInstance("instance104", "200");
                        CallbackClient.createInstance("instance105", "300");
                    }
                    CallbackClient.startCluster();
                    // Holds the loop for ten seconds after startCluster before the next lookup.
                    Thread.sleep(10000);
                }
            } catch (Exception ex) {
                // A failed pass is only printed and the loop moves on, so that pass adds nothing
                // to the log counts checked below.
                ex.printStackTrace();
            }
        }
        int Total = 0;

		try {
            		java.util.List<String> instancenames = CallbackClient.getInstancesInCluster();
                	// Sized for at most 15 instances; a sixteenth would throw on count[z], land in
                	// the catch below and stop the tally early.
                	int count[] = new int[15];
			System.out.println("The size of list "+instancenames.size());

			for (int z =0; z < instancenames.size(); z++){
	                	   System.out.println("Instance Name: "+instancenames.get(z));
        	           	   // Each pass adds "iphone-4g" once, so the match count in an instance's
        	           	   // log is read as the number of passes it served.
        	           	   count[z] = CallbackClient.findInInstanceServerLog(instancenames.get(z), "iphone-4g");
			   	   System.out.println("Instance "+instancenames.get(z)+" handled "+ count[z] +" requests");
				   Total += count[z];

				   // Only prints; the loop continues and the final verdict depends solely on
				   // Total.
				   if ( count[z] == 0) {
                        	      System.out.println("LB Test Failed");
                        	   }

				   if (policy.equalsIgnoreCase("weighted")){
					   // each instance must handle more requests than the one before it
					   if (z > 0 && count[z] <= count[z-1]){
				  	 	System.out.println("Weighted LB Test Failed");
					   }
			   	  }
		 	}

    		} catch (Exception ex) {
        		ex.printStackTrace();
    		}
		System.out.println("Total "+Total);
        // PASS needs every one of the 500 passes found in some log, e.g. 100 + 180 + 220 = 500; a
        // lost or doubly logged pass gives FAIL.
        if (Total ==500){
	    System.out.println("PASS");
	} else
		System.out.println("FAIL");

    }

    /**
     * Same pattern with 100 passes, calling startCluster on pass index 50 and also listing the
     * cart each pass; PASS only if the log counts sum to exactly 100.
     */
    private void runInstanceRestartTest(){
        for (int j = 0; j < 100; j++) { //  Increase this if you wanna see some action. :)
            try {
                InitialContext ic = new InitialContext();
                Object ref = ic.lookup("cart.ejb.CartRemote");
                cart = (cart.ejb.CartRemote) PortableRemoteObject.narrow(ref, cart.ejb.CartRemote.class);
                System.out.println("Adding items to cart");
                cart.addItem("iphone-4g");
                cart.addItem("iphone-charger");
                cart.addItem("usb-cable");
                List<String> items = cart.listItems();
                System.out.println("Items in cart : " + items);
                if (j == 50) {
			System.out.println("Inside j=50");
                    CallbackClient.startCluster();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        int Total = 0;
        try {
                java.util.List<String> instancenames = CallbackClient.getInstancesInCluster();
                // Holds up to 10 instances; more would throw into the catch and leave Total short.
                int count[] = new int[10];
                System.out.println("The size of list "+instancenames.size());

                for (int z =0; z < instancenames.size(); z++){
                       System.out.println("Instance Name: "+instancenames.get(z));
                          count[z] = CallbackClient.findInInstanceServerLog(instancenames.get(z), "iphone-4g");
                       System.out.println("Instance "+instancenames.get(z)+" handled "+ count[z] +" requests");
                       Total += count[z];

                }

        } catch (Exception ex) {
                ex.printStackTrace();
        }
        System.out.println("Total "+Total);
        if (Total ==100){
            System.out.println("PASS");
        } else
                System.out.println("FAIL");
    }

    private void runStickyTest(){
        try {
            System.out.println("Inside Sticky Test");
            InitialContext ic = new InitialContext();
            Object ref = ic.lookup("cart.ejb.CartRemote");
            cart = (cart.ejb.CartRemote) PortableRemoteObject.narrow(ref, cart.ejb.CartRemote.class);
            System.out.println("Adding items to cart");
            cart.addItem("iphone-4g");
            cart.addItem("iphone-charger");
            cart.addItem("usb-cable");
            List<String> itemsBeforeFailure = cart.listItems();
            System.out.println("Items in cart : " + itemsBeforeFailure);
            // The instance whose log holds "iphone-4g" is taken to be the one serving this cart.
            // The test passes only if "ipad" stays on the instance the cart failed over to, not
            // the one that was killed and restarted.
            String instance = CallbackClient.findInstanceWithMessageInLog("iphone-4g");
            System.out.print("killing instance - "+instance);
            // After this kill, the next cart call must be served by another instance for
            // itemsAfterFailure to be obtained.
            CallbackClient.killInstance(instance);
            System.out.println("Inside Sticky killing instance first time");
            List<String> itemsAfterFailure = cart.listItems();
            // The returned instance name is discarded; the call only searches the logs again.
            CallbackClient.findInstanceWithMessageInLog("iphone-4g");	   
	    System.out.println("Second Find instance");
            CallbackClient.startInstance(instance);
            System.out.println("Instance restarted"+instance);
            cart.addItem("ipad");
            List<String> stickyitems = cart.listItems();
            System.out.println("Items in cart after ipad : " + stickyitems);
            String thirdinstance = CallbackClient.findInstanceWithMessageInLog("ipad");
	    System.out.println("Third Find instance");
            System.out.println("Items in cart : " + itemsAfterFailure);
            // If findInstanceWithMessageInLog returned null for the first search, equals throws,
            // and the catch prints the trace with neither PASS nor FAIL.
            if (!instance.equals(thirdinstance)) {
                System.out.println("Sticky Test PASSED");
		   System.out.println("PASS");
            } else {
                System.out.println("Sticky Test FAILED.");
		    System.out.println("FAIL");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
