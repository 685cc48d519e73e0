/*
 * Cuts the first argument's string to at most the length given by the second. It returns null with
 * fewer than two arguments or an empty string.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class Truncate implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() > 1) {
            String text = args.get(0).asString(item);
            if (text == null || text.length() < 1)
                return null;
            int endIndex = args.get(1).asInt(item);
            // Shorter strings pass whole: a limit of 3 turns hello into hel but leaves hi.
            if (endIndex < text.length())
                text = text.substring(0, endIndex);
            return new Operand(text);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
