/*
 * Picks the second argument when the first reads as integer 1, otherwise the third. A missing
 * third becomes an empty operand on the first evaluation.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IfEqualsOne implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 2) {
            args.add(new Operand());
        }
        if (args.size() > 2) {
            return args.get(args.get(0).asInt(item) == 1 ? 1 : 2);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
