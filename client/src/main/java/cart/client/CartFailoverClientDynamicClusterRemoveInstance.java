/*
 * Runs a cart bean while an instance is taken out of the cluster, with the first argument choosing
 * the scenario. At iteration 2 the failover run asks CallbackClient for the instance whose log
 * holds iphone-4g and records that instance's hit count. It then calls killInstance and
 * deleteInstance on it and startCluster. After 100 iterations it expects the listed instances'
 * hits to equal 100 minus the recorded count. The dynamic run creates instance104 and newinstance2
 * after deploying the lottery archive and expects 100 LotteryBean.setName hits.
 */
package cart.client;

import cart.ejb.CartRemote;

import com.sun.dft.glassfish.ipc.api.CallbackClient;

import enterprise.lottery_annotation_ejb_stateful.Lottery;
import enterprise.lottery_annotation_ejb_stateless.Dice;

import java.util.List;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class CartFailoverClientDynamicClusterRemoveInstance {
	private static CartRemote cart;

	private InitialContext ic = null;
	public static void main(String[] args) {
		String choice = "ICFailover";
		if ((args != null) && (args.length > 0)) {
			choice = args[0];
		}
		CartFailoverClientDynamicClusterRemoveInstance client = new CartFailoverClientDynamicClusterRemoveInstance();
		if ("ICFailover".equalsIgnoreCase(choice)) {
			System.out.println("Inside IC");
			client.runICFailoverTest();
		} else if ("DynamicICAccess".equalsIgnoreCase(choice)) {
			System.out.println("Inside DynamicIC");
			client.runDynamicICAccessTest();
		}
	}

	private void runICFailoverTest() {
		int Total = 0;
		// Stays 0 unless the iteration-2 block reaches the count call; if an earlier step there
		// throws, the check expects the full 100.
		int iphone4gCounter = 0;
		for (int j = 0; j < 100; j++) {
			try {
				InitialContext ic = new InitialContext();
				if (j == 2) {

					String instanceName = CallbackClient.findInstanceWithMessageInLog("iphone-4g");
					CallbackClient.killInstance(instanceName);
					// Read before deleteInstance because the final sum covers only instances still
					// listed. For example, if it logged 2 hits, PASS needs 98 from the rest.
					iphone4gCounter = CallbackClient.findInInstanceServerLog(instanceName, "iphone-4g");

					CallbackClient.deleteInstance(instanceName);

					Thread.sleep(10000);
					CallbackClient.startCluster();
					Thread.sleep(10000);
				}
				// Iterations 0 and 1 run before the removal and 2 to 99 after it, each with a new
				// context and lookup.
				cart = (CartRemote) PortableRemoteObject.narrow(ic.lookup("cart.ejb.CartRemote"), CartRemote.class);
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

		try {
			try {
				List<String> instancenames = CallbackClient.getInstancesInCluster();
				// Room for 15 per-instance counts. An index past that throws, and the catch leaves
				// Total partial before the finally judges it.
				int[] count = new int[15];
				System.out.println("The size of list " + instancenames.size());
				for (int i = 0; i < instancenames.size(); i++) {
					System.out.println("Instance Name: " + instancenames.get(i));
					count[i] = CallbackClient.findInInstanceServerLog(instancenames.get(i), "iphone-4g");
					System.out.println("Instance " + instancenames.get(i) + " handled " + count[i] + " requests");
					Total += count[i];
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			System.out.println("Total " + Total);
			// PASS needs the 100 iterations' entries across the instances still listed, less those
			// the deleted instance had logged.
			if (Total == 100 - iphone4gCounter)
				System.out.println("PASS");
			else
				System.out.println("FAIL");
		}
	}

	private void runDynamicICAccessTest() {
		try {
			
			InitialContext ic = new InitialContext();
			Thread.sleep(10000);
			
			cart = (CartRemote) PortableRemoteObject.narrow(ic.lookup("cart.ejb.CartRemote"), CartRemote.class);
			
			System.out.println("Adding items to cart");
			cart.addItem("iphone-4g");
			cart.addItem("iphone-charger");
			cart.addItem("usb-cable");
			
			List<String> itemsBeforeFailure = cart.listItems();
			System.out.println("Items in cart : " + itemsBeforeFailure);
			
			CallbackClient.deployAppsRetrieveClientJar("iiop/LotteryAnnotation.ear");

			CallbackClient.createInstance("instance104", "100");
			// instance104 and newinstance2 are created and started only after the deployment and
			// the first cart calls, then given 10 seconds before the lottery loop.
			CallbackClient.createInstance("newinstance2", "100");
			CallbackClient.startInstance("instance104");
			CallbackClient.startInstance("newinstance2");
			Thread.sleep(10000);

			// One new Lottery and one setName call per iteration, giving the 100 hits the check
			// below expects.
			for (int j = 0; j < 100; j++) {
				Lottery lottery1 = (Lottery) ic.lookup("enterprise.lottery_annotation_ejb_stateful.Lottery");
				lottery1.setName("Super Stinker");
				for (int i = 0; i < 6; i++) {
					Dice dice1 = (Dice) ic.lookup("enterprise.lottery_annotation_ejb_stateless.Dice");
					lottery1.select(dice1.play());
				}
				String lotteryName = lottery1.getName();
				String lotteryNumber = lottery1.getNumber();
				String lotteryDate = lottery1.getDate();
				String results = "Your " + lotteryName + " " + "quick pick, played on" + " " + lotteryDate
						+ " " + "is" + " " + lotteryNumber;
				System.out.println(results);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		int Total = 0;
		try {
			List<String> instancenames = CallbackClient.getInstancesInCluster();
			int[] count = new int[10];
			System.out.println("The size of list " + instancenames.size());
			for (int i = 0; i < instancenames.size(); i++) {
				System.out.println("Instance Name: " + instancenames.get(i));
				count[i] = CallbackClient.findInInstanceServerLog(instancenames.get(i), "LotteryBean.setName");
				System.out.println("Instance " + instancenames.get(i) + " handled " + count[i] + " requests");
				Total += count[i];
				// Reports any listed instance with no setName hit; the verdict still rests only on
				// Total.
				if (count[i] <= 0)
					System.out.println("FAIL to Loadbalance IC ");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("Total " + Total);
		if (Total == 100)
			System.out.println("PASS");
		else
			System.out.println("FAIL");
	}
}
