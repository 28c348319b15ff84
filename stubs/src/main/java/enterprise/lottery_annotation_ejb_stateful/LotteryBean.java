package enterprise.lottery_annotation_ejb_stateful;

import java.io.Serializable;
import java.time.LocalDate;

import javax.ejb.Stateful;

/**
 * Stand-in for the stateful lottery bean of the LotteryAnnotation sample application: keeps the
 * lottery's name, the numbers selected and the date it is played.
 */
@Stateful
public class LotteryBean implements Lottery, Serializable {
    private String name;
    private String number = "";
    private String date;

    public void setName(String name) {
        this.name = name;
        System.out.println("LotteryBean.setName " + name);
    }

    public String getName() {
        return name;
    }

    public void select(int number) {
        this.number += number;
        date = LocalDate.now().toString();
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }
}
