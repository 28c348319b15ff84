/*
 * Drives one session against the injected CartRemote: it adds three items, lists them, removes
 * iphone-charger, and prints PASS only when the remaining list still holds iphone-4g and
 * usb-cable. Any exception is printed, not rethrown.
 */
package cart.client;

import cart.ejb.CartRemote;

import java.util.List;

import javax.ejb.EJB;

	public class CartClient {
	    /**
	     * Static so the application client container can inject it before main runs; main has no
	     * other way to get the cart.
	     */
	    @EJB private static CartRemote cart;

	    public static void main(String[] args) {
	        try {
	            System.out.println("Adding items to cart");
	            cart.addItem("iphone-4g");
	            cart.addItem("iphone-charger");
	            cart.addItem("usb-cable");
	            System.out.println("Items in cart : " + cart.listItems());

	            System.out.println("Removing iphone-charger");
	            cart.removeItem("iphone-charger");
	            List<String> items = cart.listItems();
	            System.out.println("Items in cart : " + items);

	            if ((items.contains("iphone-4g")) &&
                    (items.contains("usb-cable"))) {
	                System.out.println("PASS");
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }
	}
