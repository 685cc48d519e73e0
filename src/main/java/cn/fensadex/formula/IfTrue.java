/*
 * Returns the second argument when the first reads as true for the item, otherwise the third. A
 * missing third is appended as an empty operand at the first evaluation.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IfTrue implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 2) {
            args.add(new Operand());
        }
        if (args.size() > 2) {
            return args.get(args.get(0).asBoolean(item)? 1 : 2);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
