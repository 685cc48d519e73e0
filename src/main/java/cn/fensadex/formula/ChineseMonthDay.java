/*
 * Turns a date string whose year, month and day are split by '-', '/' or '.' into month-and-day
 * text using the format on the return line; empty or unparsable text gives null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChineseMonthDay implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() >= 1) {
            String text = ((Operand) items.get(0)).asString(context);
            if (text != null && text.length() >= 1) {
                // Only the first ten characters are kept, so a trailing time part is dropped
                // before splitting.
                if (text.length() > 10) {
                    text = text.substring(0, 10);
                }
                String split[] = text.split("-|/|\\.");
                if (split.length == 3) {
                    try {
                        // The year part is ignored; month 3 and day 5 give 3 and 05 in the format,
                        // and a non-numeric part makes parseInt throw, which ends in null.
                        return new Operand(String.format("%d月%02d日", Integer.parseInt(split[1]), Integer.parseInt(split[2])));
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
