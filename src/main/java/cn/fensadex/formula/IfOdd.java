/*
 * Returns the second argument when the first is an odd integer, otherwise the third, which
 * defaults to an empty operand.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IfOdd implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 2) {
            args.add(new Operand());
        }
        if (args.size() > 2) {
            // Adding 1 makes odd values even: 3 gives 4 % 2 == 0, which picks index 1.
            return args.get((args.get(0).asInt(item) + 1) % 2 == 0 ? 1 : 2);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
