/*
 * Formats a date string split by '-', '/' or '.' as month-and-day text when its year is the
 * current year, and as a zero-padded year-month-day string otherwise; empty or unparsable input
 * gives null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class FormatDate implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() >= 1) {
            String text = ((Operand) items.get(0)).asString(context);
            if (text != null && text.length() >= 1) {
                // Anything after the first ten characters, such as a time part, is dropped before
                // splitting.
                if (text.length() > 10) {
                    text = text.substring(0, 10);
                }
                String split[] = text.split("-|/|\\.");
                if (split.length == 3) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get(Calendar.YEAR);
                        // The current year comes from the default calendar, so the same input
                        // formats differently once the calendar year changes.
                        if (year == Integer.parseInt(split[0])) {
                            return new Operand(String.format("%d月%d日", Integer.parseInt(split[1]), Integer.parseInt(split[2])));
                        } else {
                            // Each part is padded, the year to four digits and month and day to
                            // two, so month 3 becomes 03; a non-numeric part throws and falls
                            // through to null.
                            return new Operand(String.format("%04d-%02d-%02d", Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2])));
                        }
                    } catch (Exception e) {
                        // IGNORED
                    }
                }
            }
        }
        return null;
    }


    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
