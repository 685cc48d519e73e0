/*
 * Wraps the first argument's integer value for the item in a new operand, or returns null when no
 * argument was added.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IntValue implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() > 0) {
            return new Operand(args.get(0).asInt(item));
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
