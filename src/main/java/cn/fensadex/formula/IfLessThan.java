/*
 * Compares the first two arguments as doubles and returns the third when the first is smaller,
 * otherwise the fourth, which is an appended empty operand if absent.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IfLessThan implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 3) {
            args.add(new Operand());
        }
        if (args.size() > 3) {
            double a = args.get(0).asDouble(item);
            double b = args.get(1).asDouble(item);
            // Equal values take the else branch.
            return args.get(a < b ? 2 : 3);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
