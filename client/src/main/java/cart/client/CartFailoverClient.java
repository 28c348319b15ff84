/*
 * Runs a clustered CartRemote bean through CallbackClient cluster controls, with the first
 * argument choosing the scenario. The failover run looks the bean up afresh in each of 100
 * iterations and calls killInstance and startInstance at fixed iterations. It then sums each
 * listed instance's log hits for iphone-4g and expects exactly 100. The dynamic run fills one
 * cart, deploys the lottery archive through CallbackClient, plays one lottery, and passes when at
 * least one log mentions LotteryBean.setName. Both runs share the static cart field, and each
 * lookup overwrites it.
 */
package cart.client;

import cart.ejb.CartRemote;

import com.sun.dft.glassfish.ipc.api.CallbackClient;

import enterprise.lottery_annotation_ejb_stateful.Lottery;
import enterprise.lottery_annotation_ejb_stateless.Dice;

import java.util.List;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class CartFailoverClient {
	private static CartRemote cart;
	private InitialContext ic = null;

    public static void main(String[] args) {
    	String choice = "ICFailover";
    	// With no argument the default ICFailover runs; an argument matching neither name,
    	// ignoring case, runs nothing.
    	if ((args != null) && (args.length > 0)) {
    		choice = args[0];
    	}
  	  
    	CartFailoverClient client = new CartFailoverClient();
    	if("ICFailover".equalsIgnoreCase(choice))
    	{
    		System.out.println("Inside IC");
    		client.runICFailoverTest();
    	}
    	else if("DynamicICAccess".equalsIgnoreCase(choice))
    	{
    		System.out.println("Inside DynamicIC");
    		client.runDynamicICAccessTest();
    	}
    }
    private void runICFailoverTest()
    {
    	// Each iteration builds a new InitialContext and does a new lookup, so each pass can be
    	// routed to a different instance. A failing iteration is printed and the loop moves on.
    	for (int j=0; j < 100; j++) {
    		try {
				InitialContext ic = new InitialContext();

				// The instance changes run once, at iteration 1 before its lookup, with 10-second
				// sleeps around them.
				if (j == 1) {
					CallbackClient.killInstance("instance101");
					Thread.sleep(10000);
					CallbackClient.startInstance("instance102");
					CallbackClient.startInstance("instance103");
					Thread.sleep(10000);
				}
	            cart = (CartRemote) PortableRemoteObject.narrow(ic.lookup("cart.ejb.CartRemote"),
		                CartRemote.class);
	            System.out.println("Adding items to cart");
	            cart.addItem("iphone-4g");
	            cart.addItem("iphone-charger");
	            cart.addItem("usb-cable");

	            List<String> itemsBeforeFailure = cart.listItems();
	            System.out.println("Items in cart : " + itemsBeforeFailure);
	            
	            // killInstance on instance102 comes after iteration 50's cart calls, so iterations
	            // 51 to 99 run without it.
	            if( j == 50) {
	            	CallbackClient.killInstance("instance102");
	           }
    		} catch (Exception ex) {
            ex.printStackTrace();
        }

    	}
    	int Total = 0;
    	try {
    		List<String> instancenames = CallbackClient.getInstancesInCluster();
    		// Holds ten per-instance counts. An index past that throws, the catch prints it, and
    		// Total keeps only what was summed so far.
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
		// One iphone-4g add in each of 100 iterations; any iteration that failed before its add
		// leaves Total below 100.
		if (Total == 100)
			System.out.println("PASS");
		else
			System.out.println("FAIL");
    }

    private void runDynamicICAccessTest()
    {
    	try {

			InitialContext ic = new InitialContext();
			Thread.sleep(10000);

			cart = (CartRemote) PortableRemoteObject.narrow(ic.lookup("cart.ejb.CartRemote"),
        		                CartRemote.class);
		    System.out.println("Adding items to cart");
	        cart.addItem("iphone-4g");
		    cart.addItem("iphone-charger");
		    cart.addItem("usb-cable");

		    List<String> itemsBeforeFailure = cart.listItems();
        	System.out.println("Items in cart : " + itemsBeforeFailure);

			CallbackClient.deployAppsRetrieveClientJar("glassfish-samples/LotteryAnnotation.ear");

			Lottery lottery1 = (Lottery)ic.lookup(
			   "enterprise.lottery_annotation_ejb_stateful.Lottery");
			lottery1.setName("Super Stinker");
			// Six separate Dice lookups feed six selections into the same Lottery, whose name was
			// set once before the loop.
			for (int i=0; i<6; i++){
				Dice dice1 = (Dice)ic.lookup(
					"enterprise.lottery_annotation_ejb_stateless.Dice");
				lottery1.select(dice1.play());
			}
			String lotteryName = lottery1.getName();
			String lotteryNumber = lottery1.getNumber();
			String results = "Your " + lotteryName + " " +
				"quick pick, played on" + " " + " " +
				"is" + " " + lotteryNumber;
			System.out.println(results);
    	} catch (Exception ex) {
		    	ex.printStackTrace();
		}
    	int Total = 0;
    	try {
    		List<String> instancenames = CallbackClient.getInstancesInCluster();
    		int[] count = new int[10];
    		System.out.println("The size of list "+instancenames.size());		
    		for(int i = 0;i<instancenames.size();i++) {
    			System.out.println("Instance Name: "+instancenames.get(i));
    			count[i] = CallbackClient.findInInstanceServerLog(instancenames.get(i), "LotteryBean.setName");
    			System.out.println("Instance "+instancenames.get(i)+" handled "+count[i]+" requests");
    			Total+=count[i];
    		}
    	} catch(Exception ex) {
    	ex.printStackTrace();
    	}
    		
		System.out.println("Total "+Total);
		// Only one lottery is played, so a single LotteryBean.setName hit on any instance is
		// enough.
		if (Total >= 1)
			System.out.println("PASS");
		else
			System.out.println("FAIL");
    }
}
