/*
 * Template function that turns a Unix time in seconds into a year-month-day string in the default
 * time zone, optionally cut to the length given by a second argument. With exactly one argument a
 * length of 0 is added, which means no cut. With no arguments it returns null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

// 时间戳转成日期字符串

public class TimestampFunction implements TemplateFunction {
    private final ArrayList arguments = new ArrayList();

    @Override
    public Operand evaluate(final JSONObject data) {
        String date;
        int limit = 0;
        if (arguments.size() == 1) {
            // The default is added to the stored argument list itself, so later calls see two
            // arguments.
            arguments.add(new Operand(0));
        }
        if (arguments.size() > 1) {
            Operand expr = (Operand) arguments.get(0);
            long utc = expr.asInt(data);
            Date time = new Date();
            expr = (Operand) arguments.get(1);
            limit = expr.asInt(data); // 日期串截取的长度

            // Seconds are multiplied by 1000L, so the product is computed as a long in
            // milliseconds.
            time.setTime(utc * 1000L);
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            date = String.format("%04d-%02d-%02d", year, month, day);
            // A positive limit shorter than the text truncates it: 4 keeps the year and 7 keeps
            // the year and month. A limit of 0, or of 10 and above, keeps the full date.
            if (limit > 0 && limit < date.length()) {
                date = date.substring(0, limit);
            }
            return new Operand(date);
        }
        return null;
    }

    @Override
    public void addArgument(final Operand operand) {
        arguments.add(operand);
    }
}
