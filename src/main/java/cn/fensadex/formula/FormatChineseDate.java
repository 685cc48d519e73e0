/*
 * Rewrites a year-month-day string from the first argument as Chinese text with year, month and
 * day markers, dropping leading zeros. Malformed input gives null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class FormatChineseDate implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() < 1)
            return null;

        String date = args.get(0).asString(item);
        if (date == null || date.length() < 1)
            return null;

        // Keeps only the first ten characters, which cuts off any trailing time part.
        if (date.length() > 10) {
            date = date.substring(0, 10);
        }
        // Splits on a dash, slash or dot; any count other than three parts is rejected.
        String[] dates = date.split("-|/|\\.");
        if (dates.length != 3) {
            return null;
        }

        // A non-numeric part makes parseInt throw, which falls through to null.
        try {
            return new Operand(String.format("%d年%d月%d日",
                    Integer.parseInt(dates[0]),
                    Integer.parseInt(dates[1]),
                    Integer.parseInt(dates[2])
            ));
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
