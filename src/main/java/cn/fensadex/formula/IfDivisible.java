/*
 * Returns the third argument when the first is divisible by the second, otherwise the fourth,
 * which is an empty operand if not given.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IfDivisible implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 3) {
            args.add(new Operand());
        }
        if (args.size() > 3) {
            int a = args.get(0).asInt(item);
            int b = args.get(1).asInt(item);
            // A divisor below 1 gives null, which also keeps the modulo from dividing by zero.
            if (b < 1) {
                return null;
            }
            return args.get(a % b == 0 ? 2 : 3);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
