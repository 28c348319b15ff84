package cart.ejb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateful;

/**
 * One shopping cart. Serializable, so the cluster can carry its state to another instance.
 */
@Stateful
public class CartBean implements CartRemote, Serializable {
    private final ArrayList<String> items = new ArrayList<>();

    /**
     * Writes one line naming the item to the server log; the clients count these lines.
     */
    public void addItem(String item) {
        items.add(item);
        System.out.println("CartBean.addItem " + item);
    }

    public void removeItem(String item) {
        items.remove(item);
    }

    public List<String> listItems() {
        return items;
    }
}
