package enterprise.lottery_annotation_ejb_stateless;

import javax.ejb.Remote;

/**
 * Stand-in for the remote interface of the die in the LotteryAnnotation sample application.
 */
@Remote
public interface Dice {
    int play();
}
