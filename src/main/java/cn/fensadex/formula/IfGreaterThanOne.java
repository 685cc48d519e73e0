/*
 * Picks the second argument when the first, as an integer, exceeds 1, otherwise the third. For
 * example, 2 picks the second, and 1 or 0 picks the third.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IfGreaterThanOne implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 2) {
            args.add(new Operand());
        }
        if (args.size() > 2) {
            return args.get(args.get(0).asInt(item) > 1 ? 1 : 2);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
