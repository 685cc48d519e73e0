/*
 * Sums the first two arguments read as integers from the item; with one argument it adds 1, so x
 * alone gives x + 1.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class Add implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        // The appended default stays in the list, so this runs only on the first evaluation.
        if (args.size() == 1) {
            args.add(new Operand(1));
        }
        if (args.size() > 1) {
            return new Operand(args.get(0).asInt(item) + args.get(1).asInt(item));
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
