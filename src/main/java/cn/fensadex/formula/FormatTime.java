/*
 * Renders a count of seconds since the epoch as an hours:minutes:seconds clock time in the default
 * time zone, optionally cut to its first characters.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class FormatTime implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() == 1) {
            // A missing length argument becomes 0, which keeps all eight characters.
            items.add(new Operand(0));
        }
        if (items.size() > 1) {
            // The seconds are read through asInt, so they stay within the int range before being
            // widened and multiplied into milliseconds.
            long val = ((Operand) items.get(0)).asInt(context);
            int length = ((Operand) items.get(1)).asInt(context);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(val * 1000));
            String result = String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            if (length > 0) {
                // A length of 5 keeps hours and minutes, as in 09:30.
                result = result.substring(0, length);
            }
            return new Operand(result);
        }
        return null;
    }


    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
