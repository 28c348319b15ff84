/*
 * Measures how lookups of the cart bean spread across a cluster, with the first argument choosing
 * the scenario. IC and Weighted both run the same 100-iteration lookup loop. InstanceRestart adds
 * a startCluster call at iteration 50. Sticky calls killInstance and startInstance on the instance
 * serving one cart. The looping runs count iphone-4g hits in each listed instance's log and pass
 * only when the sum is 100. The sticky run passes when ipad shows up in a different instance's log
 * from the restarted one.
 */
package cart.client;

import cart.ejb.CartRemote;

import com.sun.dft.glassfish.ipc.api.CallbackClient;

import java.util.List;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

	public class CartLBClient {
		    private static CartRemote cart;
			    private InitialContext ic = null;

			    public static void main(String[] args) {
			    	// Default is IC; an argument matching none of the four names, ignoring case,
			    	// runs nothing.
			    	String choice = "IC";
			    	if ((args != null) && (args.length > 0)) {
			    		choice = args[0];
			    	}

			    	CartLBClient client = new CartLBClient();
			    	if("IC".equalsIgnoreCase(choice))
			    	{
	    			System.out.println("Inside IC");
	    			client.runLBTest();
	    		}
			    	else if("Weighted".equalsIgnoreCase(choice))
			    	{
			    		// Weighted runs the identical loop without the Inside IC line; the client
			    		// code does nothing of its own for weighting.
			    		client.runLBTest();
	    		}
			    	else if("Sticky".equalsIgnoreCase(choice))
			    	{
	    			client.runStickyTest();
	    		}
			    	else if("InstanceRestart".equalsIgnoreCase(choice))
			    	{
	    			client.runInstanceRestartTest();
	    		}
	    	}
	    private void runLBTest()
	    {
	    // A new InitialContext per iteration gives each lookup its own placement, and the log scan
	    // below measures the resulting spread.
	    for (int j=0; j < 100; j++) {
	    		try {

					InitialContext ic = new InitialContext();
			            cart = (CartRemote) PortableRemoteObject.narrow(ic.lookup("cart.ejb.CartRemote"),
				                CartRemote.class);
			            System.out.println("Adding items to cart");
			            cart.addItem("iphone-4g");
			            cart.addItem("iphone-charger");
			            cart.addItem("usb-cable");

			            List<String> itemsBeforeFailure = cart.listItems();
			            System.out.println("Items in cart : " + itemsBeforeFailure);
		   		} catch (Exception ex) {
		        ex.printStackTrace();
		    }

	    	}
	    	int Total = 0;
	    	try {
	    		List<String> instancenames = CallbackClient.getInstancesInCluster();
	    		// Ten slots: an eleventh instance throws, and the catch leaves Total at the
	    		// partial sum, which fails the check.
	    		int[] count = new int[10];
	    		System.out.println("The size of list "+instancenames.size());			

	    		for(int i = 0;i<instancenames.size();i++) {
	    			System.out.println("Instance Name: "+instancenames.get(i));
	    			count[i] = CallbackClient.findInInstanceServerLog(instancenames.get(i), "iphone-4g");
	    			System.out.println("Instance "+instancenames.get(i)+" handled "+count[i]+" requests");
	    			Total+=count[i];
	    		}
	    	} catch(Exception ex) {
	    	ex.printStackTrace();
	    	}
	    		
			System.out.println("Total "+Total);
			if (Total == 100)
				System.out.println("PASS");
			else
				System.out.println("FAIL");
	    	}

	    private void runInstanceRestartTest()
	    	{
		    	for (int j=0; j < 100; j++) {
		    		try {

					InitialContext ic = new InitialContext();
			            cart = (CartRemote) PortableRemoteObject.narrow(ic.lookup("cart.ejb.CartRemote"),
			      		                		CartRemote.class);
		                  System.out.println("Adding items to cart");
				    cart.addItem("iphone-4g");
				    cart.addItem("iphone-charger");
				    cart.addItem("usb-cable");

				    List<String> itemsBeforeFailure = cart.listItems();
				    System.out.println("Items in cart : " + itemsBeforeFailure);

				    // startCluster runs after iteration 50's cart calls, and the total across all
				    // listed instances must still reach 100.
				    if( j == 50) {
				    	System.out.println("Inside j=50");
					CallbackClient.startCluster();
		    		}
		    		} catch (Exception ex) {
		        		ex.printStackTrace();
		    		}

		    	}
			    	int Total = 0;
			    	try {
			    		List<String> instancenames = CallbackClient.getInstancesInCluster();
			    		int[] count = new int[10];
			    		System.out.println("The size of list "+instancenames.size());			

			    		for(int i = 0;i<instancenames.size();i++) {
			    			System.out.println("Instance Name: "+instancenames.get(i));
			    			count[i] = CallbackClient.findInInstanceServerLog(instancenames.get(i), "iphone-4g");
			    			System.out.println("Instance "+instancenames.get(i)+" handled "+count[i]+" requests");
			    			Total+=count[i];
			    		}
			    		} catch(Exception ex) {
			    		ex.printStackTrace();
			    	}		    		
	   		System.out.println("Total "+Total);
			if (Total == 100)
				System.out.println("PASS");
			else
				System.out.println("FAIL");
	    	}

	    private void runStickyTest()
	    {
	    	    	try {
		    		System.out.println("Inside Sticky Test");
		    		InitialContext ic = new InitialContext();
				cart = (CartRemote) PortableRemoteObject.narrow(ic.lookup("cart.ejb.CartRemote"),
				    		    		CartRemote.class);
				System.out.println("Adding items to cart");
				cart.addItem("iphone-4g");
				cart.addItem("iphone-charger");
				cart.addItem("usb-cable");

				List<String> itemsBeforeFailure = cart.listItems();
			        System.out.println("Items in cart : " + itemsBeforeFailure);
			        // The instance to kill is the one CallbackClient finds by the iphone-4g entry
			        // this cart just logged.
			        String instance = CallbackClient.findInstanceWithMessageInLog("iphone-4g");
			        System.out.print("killing instance - " + instance);
			        CallbackClient.killInstance(instance);
				System.out.println("Inside Sticky killing instance first time");
				// Lists through the same cart reference after the kill; the result is printed only
				// at the end.
				List<String> itemsAfterFailure = cart.listItems();
				// The returned instance name is discarded; only the prints around it trace
				// progress.
				CallbackClient.findInstanceWithMessageInLog("iphone-4g");
				System.out.println("Second Find instance");
				CallbackClient.startInstance(instance);
				System.out.println("Instance restarted" + instance);

				// ipad is added only after the restart, so searching the logs for it shows which
				// instance now serves this cart.
				cart.addItem("ipad");
				List<String> stickyitems=cart.listItems();
				System.out.println("Items in cart after ipad : " + stickyitems);
				String thirdinstance = CallbackClient.findInstanceWithMessageInLog("ipad");
				System.out.println("Third Find instance");
				System.out.println("Items in cart : " + itemsAfterFailure);
				// PASS when the instance that logged ipad differs from the one killed and
				// restarted. A null instance makes equals throw into the catch, printing neither
				// verdict.
				if(!(instance.equals(thirdinstance))) {
					System.out.println("Sticky Test PASSED");
					System.out.println("PASS");
				}else {
					System.out.println("Sticky Test FAILED.");
					System.out.println("FAIL");
				}
		    	} catch (Exception ex) {
		        	ex.printStackTrace();
		    	}
	    }
}
