/*
 * Returns the third argument unless the first modulo the second equals 1, in which case it returns
 * the fourth, an empty operand if not given.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IfNotModuloOne implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 3) {
            args.add(new Operand());
        }
        if (args.size() > 3) {
            int a = args.get(0).asInt(item);
            int b = args.get(1).asInt(item);
            // A divisor below 1 gives null instead of either branch.
            if (b < 1) {
                return null;
            }
            return args.get(a % b != 1 ? 2 : 3);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
