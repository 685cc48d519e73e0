/*
 * Block node that renders its children once for each item of the JSON array or JSON object named
 * by the name attribute. configure also reads size (the most items to render, where 0 means no
 * limit), base (the 1-based starting item) and rowid (the key for the row number, ROWID by
 * default). For each item, renderItem gives the children a JSON object holding the item's fields
 * plus its 1-based row number. Items that are not objects are wrapped under VALUE.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 循环节点，逐项渲染数组或字典
 */
class LoopNode implements Node {
    final Template context;
    private final ArrayList children;
    private Node parent;
    private Operand expression;
    /**
     * Zero-based start index, equal to base minus one.
     */
    private int offset;
    /**
     * The most items to render. A value of 0 or below renders every remaining item, because the
     * countdowns never reach zero.
     */
    private int size;
    private String rowIdName;

    LoopNode(final Template main) {
        context = main;
        children = new ArrayList();
        rowIdName = "ROWID";
    }

    /**
     * Object items are rendered in place, so the row key goes into the caller's own JSON object.
     * If any step throws, the rest of that item is skipped.
     */
    private void renderItem(Object elem, int rowId, StringBuilder builder) {
        if (elem == null) {
            return;
        }
        try {
            JSONObject block;
            if (elem instanceof JSONObject) {
                block = (JSONObject) elem;
            } else {
                block = new JSONObject(); // 处理非字典元素的情况
                block.put("VALUE", elem.toString());
            }
            // Children read the row number from this key; for example, the third item gets ROWID
            // 3. The key is removed once the children finish.
            block.put(rowIdName, rowId);
            for (Object node : children) {
                ((Node) node).render(block, builder);
            }
            block.remove(rowIdName);
        } catch (Exception ote) {
        }
    }

    @Override
    public void addChild(final Node child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    @Override
    public void render(final JSONObject data, final StringBuilder builder) {
        if (expression == null) {
            return;
        }
        Object obj = expression.evaluate(data);
        if (obj == null) {
            return;
        }
        Object elem;
        int begin, finish, count;
        int total = 0;
        int number = 0;
        finish = size; // 处理LoopSize(限制最多渲染多少项)
        begin = offset; // 处理LoopBase(从第几项开始渲染)

        if (obj instanceof JSONObject) { // 非连贯下标的字典对象
            JSONObject dict = (JSONObject) obj;
            total = dict.length();
            // A base past the end renders nothing. With 3 keys and base 5, offset 4 needs at least
            // 5 keys.
            if (total < offset + 1) {
                return;
            }

            // 跳过偏移量之前的项
            Iterator<String> ite = dict.keys();
            for (count = 0; count < begin && ite.hasNext(); count++) {
                ite.next(); // 跳过不需要渲染的项
            }
            // Row numbers include the skipped items, so base 3 makes the first rendered row number
            // 3.
            count = begin; // 行号从偏移量之后开始计数
            while (ite.hasNext()) { // 渲染最外层的每一块
                String key = ite.next();
                try {
                    elem = dict.get(key); // 获得原字典的一项
                    count++;
                    renderItem(elem, count, builder);
                } catch (Exception ote) {
                }
                // finish counts down from size. With size 0 it goes negative and never reaches 0,
                // so every remaining key renders.
                if (--finish == 0) { // 数量达到上下限的要求了？
                    break;
                }
            }

        } else if (obj instanceof JSONArray) { // 连贯下标的数组对象
            JSONArray array = (JSONArray) obj;
            total = array.length();
            if (total < offset + 1) {
                return;
            }
            // number is clamped to the array length. For 5 items with base 2 and size 3, indexes 1
            // to 3 render as rows 2, 3 and 4.
            number = size;
            if (number > total) {
                number = total;
            }
            // number在此用作剩余计数，越界时由异常结束循环
            try {
                count = begin;
                while (true) { // 渲染最外层的每一块
                    elem = array.get(count);
                    // total is reused here to hold the 1-based row number of the current item.
                    total = count + 1;
                    renderItem(elem, total, builder);
                    if (--number == 0) {
                        break;
                    }
                    count++;
                }
            } catch (Exception ote) {
            }
        }
    }

    @Override
    public boolean isBlock() {
        return true;
    }

    @Override
    public boolean configure(final Map params) {
        String name;
        if (!params.containsKey("name")) {
            return false;
        }
        name = (String) params.get("name");

        expression = context.parseValue(name);
        if (expression == null) {
            return false;
        }
        String value;
        if (params.containsKey("size")) { // 从标签的size属性获取
            value = (String) params.get("size");
            try {
                // A non-integer size falls back to 0, which means no limit.
                size = Integer.parseInt(value);
            } catch (Exception ote) {
                size = 0;
            }
        } else {
            size = 0;
        }
        if (params.containsKey("base")) { // 从标签的base属性获取
            value = (String) params.get("base");
            try {
                // base is 1-based. A missing or unparsable base starts at the first item.
                offset = Integer.parseInt(value) - 1;
            } catch (Exception ote) {
                offset = 0;
            }
        } else {
            offset = 0;
        }
        if (params.containsKey("rowid")) { // 从标签的rowid属性获取行号名
            rowIdName = (String) params.get("rowid");
        }
        return true;
    }

    @Override
    public Node getParent() {
        return parent;
    }

    @Override
    public void setParent(Node parent) {
        this.parent = parent;
    }

    @Override
    public int getType() {
        return 6;
    }
}
