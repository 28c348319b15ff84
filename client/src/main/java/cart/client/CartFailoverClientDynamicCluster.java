/*
 * Runs the same cart and lottery scenarios as the failover client, but grows the cluster during
 * traffic by creating and starting instance104 and instance105 through CallbackClient. The
 * failover run adds those instances at iteration 1 and calls killInstance on instance101 at
 * iteration 2. It then expects 100 iphone-4g log hits across the listed instances. The dynamic run
 * creates the instances after deploying the lottery archive, plays 100 lotteries, expects 100
 * LotteryBean.setName hits, and flags any instance with none.
 */
package cart.client;

import cart.ejb.CartRemote;

import com.sun.dft.glassfish.ipc.api.CallbackClient;

import enterprise.lottery_annotation_ejb_stateful.Lottery;
import enterprise.lottery_annotation_ejb_stateless.Dice;

import java.util.List;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class CartFailoverClientDynamicCluster {
	private static CartRemote cart;

	private InitialContext ic = null;

    public static void main(String[] args) {
    	String choice = "ICFailover";
    	if ((args != null) && (args.length > 0)) {
    		choice = args[0];
    	}
    	CartFailoverClientDynamicCluster client = new CartFailoverClientDynamicCluster();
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
    	// Declared before the loop so the finally block below can print whatever was summed even
    	// if the log scan throws.
    	int Total = 0;
    	for ( int j = 0; j < 100; j++) {
    		try {
				InitialContext ic = new InitialContext();

				if (j == 1) {

					// The second createInstance argument is passed as given. Both new instances
					// are started, then 10 seconds pass before the lookup at iteration 1 proceeds.
					CallbackClient.createInstance("instance104","100");
					CallbackClient.createInstance("instance105","100");
					CallbackClient.startInstance("instance104");
					CallbackClient.startInstance("instance105");
					Thread.sleep(10000);
				}
				// Coming one iteration after the additions, the killInstance call on instance101
				// leaves iterations 2 to 99 to the rest of the cluster.
				if (j == 2){

		    		CallbackClient.killInstance("instance101");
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

		   } catch (Exception ex) {
		        	ex.printStackTrace();
		   }
    	}

    	// The inner catch swallows scan errors and the finally always prints Total and a verdict,
    	// so a failed scan shows as FAIL with a partial Total.
    	try {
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
    	} finally {
    		System.out.println("Total "+Total);
    		if (Total == 100)
    			System.out.println("PASS");
    		else
    			System.out.println("FAIL");
    	}
    }

    private void runDynamicICAccessTest( )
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

			CallbackClient.deployAppsRetrieveClientJar("iiop/LotteryAnnotation.ear");

			// These instances join after the first cart calls and the deployment, so only the
			// 100-lottery loop can exercise them.
			CallbackClient.createInstance("instance104","100");
			CallbackClient.createInstance("instance105","100");
			CallbackClient.startInstance("instance104");
			CallbackClient.startInstance("instance105");
			Thread.sleep(10000);

			// Each iteration looks up a new Lottery and calls setName once, giving 100 calls in
			// total; the Total == 100 check below relies on that count.
			for(int j = 0; j < 100; j++) {
				Lottery lottery1 = (Lottery)ic.lookup(
					"enterprise.lottery_annotation_ejb_stateful.Lottery");
				lottery1.setName("Super Stinker");
				for (int i=0; i<6; i++){
					Dice dice1 = (Dice)ic.lookup(
						"enterprise.lottery_annotation_ejb_stateless.Dice");
					lottery1.select(dice1.play());
				}
				String lotteryName = lottery1.getName();
				String lotteryNumber = lottery1.getNumber();
				String lotteryDate = lottery1.getDate();
				String results = "Your " + lotteryName + " " +
					"quick pick, played on" + " " + lotteryDate +
					" " + "is" + " " + lotteryNumber;
				System.out.println(results);
			}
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
    			// An instance whose log shows no setName hit is reported here, but the verdict
    			// rests only on Total.
    			if (count[i] <= 0)
    				System.out.println("FAIL to Loadbalance IC ");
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
}
