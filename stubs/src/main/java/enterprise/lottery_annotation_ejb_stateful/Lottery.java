package enterprise.lottery_annotation_ejb_stateful;

import javax.ejb.Remote;

/**
 * Stand-in for the remote interface of the LotteryAnnotation sample application, which the clients
 * deploy to the cluster: only the members the clients call.
 */
@Remote
public interface Lottery {
    void setName(String name);
    String getName();
    void select(int number);
    String getNumber();
    String getDate();
}
