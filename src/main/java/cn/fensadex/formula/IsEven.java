package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IsEven implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() == 2) {
            items.add(new Operand());
        }
        if (items.size() > 2) {
            int val = ((Operand) items.get(0)).asInt(context);
            // Only non-negative even values pick item 1: 4 gives 5%2=1, but -2 gives -1%2=-1 and
            // picks item 2.
            return (Operand) items.get((val + 1) % 2 == 1 ? 1 : 2);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
