/*
 * Returns the third argument when the first two match for the item, otherwise the fourth.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IfEqual implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        // Appends an empty operand as the else value on the first evaluation only.
        if (args.size() == 3) {
            args.add(new Operand());
        }
        if (args.size() > 3) {
            return args.get(args.get(0).matches(args.get(1), item)? 2 : 3);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
