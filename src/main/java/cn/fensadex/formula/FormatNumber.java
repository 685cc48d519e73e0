/*
 * Formats the first argument with the printf-style pattern given as the second, choosing integer
 * or double conversion from the pattern.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class FormatNumber implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() > 1) {
            String format = args.get(1).asString(item);
            if (format == null || format.length() < 1)
                return null;

            String s;
            // A pattern without 'f' gets an int, so %05d with 42 gives 00042; any 'f' switches to
            // a double, so %.2f prints two decimals.
            if (format.indexOf('f') < 0)
                s = String.format(format, args.get(0).asInt(item));
            else
                s = String.format(format, args.get(0).asDouble(item));

            return new Operand(s);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
