package enterprise.lottery_annotation_ejb_stateless;

import java.io.Serializable;
import java.util.Random;

import javax.ejb.Stateless;

/**
 * Stand-in for the stateless die bean of the LotteryAnnotation sample application.
 */
@Stateless
public class DiceBean implements Dice, Serializable {
    private final Random random = new Random();

    /**
     * A random face, 1 to 6.
     */
    public int play() {
        return random.nextInt(6) + 1;
    }
}
