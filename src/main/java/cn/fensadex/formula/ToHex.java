/*
 * Formats the first argument as eight uppercase hex digits, so 255 gives 000000FF and -1 gives
 * FFFFFFFF.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class ToHex implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 1) {
            args.add(new Operand(0));
        }
        if (args.size() > 1) {
            int n = args.get(0).asInt(item);
            int b = args.get(1).asInt(item);
            // Zero gives null only when the second argument, default 0, is also zero; a nonzero
            // second argument prints 00000000.
            if (n == 0 && b == 0)
                return null;
            return new Operand(String.format("%08X", n));
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
