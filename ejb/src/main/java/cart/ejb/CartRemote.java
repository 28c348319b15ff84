/*
 * Remote EJB view of a cart: clients add, remove and list string items.
 */
package cart.ejb;

import java.util.List;

import javax.ejb.Remote;

@Remote
public interface CartRemote {
    void addItem(String item);
    void removeItem(String item);
    List<String> listItems();
}
