/*
 * A block node that renders its children only when a test on one operand passes. configure reads
 * the name attribute (default ROWID) and the value and opcode attributes, and maps the opcode to
 * an integer operator code plus an optional comparand. evaluate applies that operator to the
 * current data and returns 1 for pass, 0 for fail, and -1 when the operand has no string value,
 * the text is not numeric for a numeric test, or the code is unknown. render records the outcome
 * through setMatched, which also updates any linked parentCondition.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 条件节点，按条件决定是否渲染子节点
 */
class ConditionNode implements Node {
    final Template context;
    protected final ArrayList children;
    /**
     * Set by setMatched from the last render, and also by linked child conditions through their
     * parentCondition link.
     */
    protected boolean matched;
    /**
     * Optional link set by setParentCondition. setMatched forwards results up this link.
     */
    protected ConditionNode parentCondition;
    private Node parent;
    /**
     * Operator code chosen in configure. It stays 1 (notempty) until configure maps an opcode.
     */
    private int operator;
    private Operand operand;
    /**
     * Second value for the binary operators; it stays null for the unary ones.
     */
    private Operand comparand;

    public ConditionNode(Template main) {
        context = main;
        operator = 1; // 默认的操作符是notempty
        children = new ArrayList();
        matched = false;
    }

    /**
     * Treats the empty string, "0" and "false" as false, judged by toString. obj must be non-null
     * here.
     */
    private boolean isFalsy(Object obj) {
        boolean bln = false;
        String text = obj.toString();
        if (text.length() < 1 || text.equals("0") || text.equals("false")) {
            bln = true;
        }
        return bln;
    }

    /**
     * 运算评估，得到相应的结果
     *
     * @param data 上下文使用的JSON树(变量数据)
     * @return 逻辑运算结果
     */
    protected int evaluate(final JSONObject data) {
        // Starting at 0 means every branch that does not explicitly pass reports failure.
        int flag = 0;
        Object obj;

        if (operand == null) {
            return flag;
        }

        // Codes 1 to 4 work on the raw evaluated object, so a missing variable (null) can be told
        // apart from an empty string or "0".
        if (operator == 1) {
            obj = operand.evaluate(data);
            if (obj != null && !isFalsy(obj)) {
                flag = 1;
            }
            return flag;
        } else if (operator == 2) {
            obj = operand.evaluate(data);
            if (obj == null || isFalsy(obj)) {
                flag = 1;
            }
            return flag;
        } else if (operator == 3) {
            obj = operand.evaluate(data);
            if (obj == null) {
                flag = 1;
            }
            return flag;
        } else if (operator == 4) {
            obj = operand.evaluate(data);
            if (obj != null) {
                flag = 1;
            }
            return flag;
        }

        String text, other;

        // The remaining operators work on text. A null string gives -1, which render treats the
        // same as a failure.
        text = operand.asString(data);
        if (text == null) {
            return -1;
        }

        if (operator == 7) { // equal
            if (comparand == null) {
                return flag;
            }
            other = comparand.asString(data);
            if (other != null && text.equals(other)) {
                flag = 1;
            }
            return flag;
        } else if (operator == 8) { // notequal
            if (comparand == null) {
                return flag;
            }
            other = comparand.asString(data);
            if (other != null && text.equals(other)) {
                return flag;
            }
            flag = 1;
            return flag;
        } else if (operator == 9) { // contain
            other = comparand.asString(data);
            if (other != null && text.contains(other)) {
                flag = 1;
            }
            return flag;
        } else if (operator == 10) { // number
            // The pattern allows an optional sign, digits and an optional fraction: "-3.5" and
            // "+12" match, and so do "" and "-", because every part is optional.
            if (text.matches("[+-]?\\d*(\\.\\d+)?")) {
                flag = 1;
            }
            return flag;
        } else { // number
            if (!text.matches("[+-]?\\d*(\\.\\d+)?")) {
                return -1;
            }
            // Falls back to 0 when the text has a numeric shape but is not a long, such as "3.5"
            // or "", so those values are tested as 0.
            long val = 0;
            try {
                val = Long.parseLong(text);
            } catch (Exception ote) {
            }
            // first and later are meant for a loop row number: 1 passes first, and 2 or above
            // passes later.
            if (operator == 17) { // first
                if (val == 1) flag = 1;
                return flag;
            }
            if (operator == 18) { // later
                if (val >= 2) flag = 1;
                return flag;
            }
            if (operator == 5) { // odd
                if (val % 2 != 0) flag = 1;
                return flag;
            } else if (operator == 6) { // even
                if (val % 2 == 0) flag = 1;
                return flag;
            } else if (operator == 11) { // more
                if (comparand == null) return flag;
                if (val > comparand.asInt(data)) {
                    flag = 1;
                }
                return flag;
            } else if (operator == 12) { // notmore
                if (comparand == null) return flag;
                if (val <= comparand.asInt(data)) {
                    flag = 1;
                }
                return flag;
            } else if (operator == 13) { // less
                if (comparand == null) return flag;
                if (val < comparand.asInt(data)) {
                    flag = 1;
                }
                return flag;
            } else if (operator == 14) { // notless
                if (comparand == null) return flag;
                if (val >= comparand.asInt(data)) {
                    flag = 1;
                }
                return flag;
            } else if (operator == 15) { // firstof
                if (comparand == null) {
                    return flag;
                }
                // firstof passes on rows one past a multiple: with value 3, rows 1, 4 and 7 pass.
                // A zero divisor never passes.
                int time = comparand.asInt(data);
                if (time != 0 && val % time == 1) {
                    flag = 1;
                }
                return flag;
            } else if (operator == 16) { // lastof
                if (comparand == null) {
                    return flag;
                }
                // lastof passes on multiples: with value 3, rows 3, 6 and 9 pass. A zero divisor
                // never passes.
                int time = comparand.asInt(data);
                if (time != 0 && val % time == 0) {
                    flag = 1;
                }
                return flag;
            } else if (operator == 20) { // bitand
                if (comparand == null) {
                    return flag;
                }
                // Passes when any bit is shared, e.g. 6 & 3 = 2, which is non-zero.
                if ((val & comparand.asInt(data)) != 0) {
                    flag = 1;
                }
                return flag;
            } else {
                return -1;
            }
        }
    }

    @Override
    public void addChild(Node node) {
        if (node != null) {
            node.setParent(this);
            children.add(node);
        }
    }

    @Override
    public void render(final JSONObject data, final StringBuilder builder) {
        // Both 0 and -1 count as no match, so the children are skipped and matched is cleared.
        if (evaluate(data) < 1) {
            setMatched(false);
            return;
        }
        setMatched(true);
        for (Object node : children) {
            ((Node) node).render(data, builder);
        }
    }

    /**
     * A true result climbs the whole chain through the recursive call. A false result clears only
     * the direct parent condition's flag and goes no further.
     */
    public void setMatched(boolean bln) {
        this.matched = bln;
        if (parentCondition != null) {
            if (bln) {
                parentCondition.setMatched(true);
            } else {
                parentCondition.matched = false;
            }
        }
    }

    @Override
    public boolean isBlock() {
        return true;
    }

    /**
     * Always returns true. Passing null detaches the link.
     */
    public boolean setParentCondition(ConditionNode parentCond) {
        parentCondition = parentCond;
        return true;
    }

    @Override
    public boolean configure(final Map params) {
        String name;
        if (params.containsKey("name")) {
            name = (String) params.get("name");
        } else {
            name = "ROWID"; // 不带变量名时，默认是ROWID
        }

        operand = context.parseValue(name); // 被运算元
        if (operand == null) {
            return false;
        }

        String value = null, opcode, cmp;

        if (params.containsKey("value")) {
            value = (String) params.get("value");
        }
        if (params.containsKey("opcode")) {
            opcode = (String) params.get("opcode");
            // The comma-delimited list lets contains match whole opcode names. The ordering
            // opcodes, when given without a value, compare against 0.
            cmp = ",more,notmore,less,notless,";
            if (value == null && cmp.contains(opcode)) {
                value = "0";
            }
        } else if (value != null) { // 只提供value，未提供opcode时，则认为是相等比较
            opcode = "equal";
        } else {
            opcode = ""; // 不带operator，意为非空判断
        }

        // Opcodes that need no comparand are mapped first. Every other opcode needs a value that
        // parses as an expression, otherwise configure returns false.
        if (opcode.length() < 1) {
            operator = 1; // 非空判断，同时还具有判断变量是否存在的作用
        } else if (opcode.equals("notempty")) {
            operator = 1; // 非空判断，同时还具有判断变量是否存在的作用
        } else if (opcode.equals("empty")) {
            operator = 2; // 为空判断，同时还具有判断变量是否存在的作用
        } else if (opcode.equals("notexist")) {
            operator = 3; // 在变量不存在的时候成立
        } else if (opcode.equals("exist")) {
            operator = 4; // 在变量存在的时候成立
        } else if (opcode.equals("number")) {
            operator = 10; // 判断是否是数值型数据
        } else if (opcode.equals("odd")) {
            operator = 5; // 数值型操作符
        } else if (opcode.equals("even")) {
            operator = 6; // 数值型操作符
        } else if (opcode.equals("first")) {
            operator = 17; // 是否为1，同循环节点的行号配合使用
        } else if (opcode.equals("later")) {
            operator = 18; // 是否大于1，同循环节点的行号配合使用
        } else {
            // 需要比较的目标值
            if (value == null) {
                return false;
            }
            comparand = context.parseExpression(value, false);
            if (comparand == null) {
                return false;
            }

            // 二元操作符，需要value值
            if (opcode.equals("equal")) {
                operator = 7; // 等于
            } else if (opcode.equals("notequal")) {
                operator = 8; // 不等于
            } else if (opcode.equals("contain")) {
                operator = 9; // 包含
            } else if (opcode.equals("more")) {
                operator = 11; // 大于value
            } else if (opcode.equals("notmore")) {
                operator = 12; // 不大于value
            } else if (opcode.equals("less")) {
                operator = 13; // 小于value
            } else if (opcode.equals("notless")) {
                operator = 14; // 不小于value
            } else if (opcode.equals("firstof")) {
                operator = 15; // 是否为value的倍数余1，同循环节点的行号配合使用
            } else if (opcode.equals("lastof")) {
                operator = 16; // 是否为value的倍数，同循环节点的行号配合使用
            } else if (opcode.equals("fileof")) {
                operator = 19;
            } else if (opcode.equals("bitand")) { // 与value按位与运算后，结果是否非零
                operator = 20;
            } else {
                return false; // 未定义的比较符
            }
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
        return 5;
    }
}
