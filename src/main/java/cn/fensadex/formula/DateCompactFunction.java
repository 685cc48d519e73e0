/*
 * Template function that parses its first argument as a date string with the Date(String)
 * constructor. It returns the date as an eight-digit year-month-day string, using the default
 * calendar and time zone. With no arguments it returns null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

// 日期字符串转成紧凑表式

public class DateCompactFunction implements TemplateFunction {
    private final ArrayList arguments = new ArrayList();

    @Override
    public Operand evaluate(final JSONObject data) {
        if (arguments.size() > 0) {
            Operand expr = (Operand) arguments.get(0);
            String date = expr.asString(data);
            Calendar cal = Calendar.getInstance();

            cal.setTime(new Date(date));
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so +1 yields 1 to 12. For example, index 0 is printed
            // as 01.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            return new Operand(String.format("%04d%02d%02d", year, month, day));
        }
        return null;
    }

    @Override
    public void addArgument(final Operand operand) {
        arguments.add(operand);
    }
}
