package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Template function: returns the first argument's text when it counts as set, otherwise the second
 * argument.
 */
public class Coalesce implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() > 1) {
            String string = args.get(0).asString(item);
            // A missing or empty first value gives the fallback.
            if (string == null || string.length() < 1)
                return args.get(1);
            // Of other strings, only the exact "0" and "false" count as unset.
            if (!string.equals("0") && !string.equals("false"))
                return new Operand(string);
            return args.get(1);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
