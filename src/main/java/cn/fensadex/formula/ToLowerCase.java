/*
 * Lowercases the first argument's string using the default locale. It returns null when there is
 * no argument or the string is null or empty.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class ToLowerCase implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() > 0) {
            String text = args.get(0).asString(item);
            if (text == null || text.length() < 1)
                return null;
            return new Operand(text.toLowerCase());
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
