package cn.fensadex.formula;

import java.util.Map;

import org.json.JSONObject;

interface Node {
    /**
     * Codes returned by implementations: 0 group, 1 text, 2 capture, 3 variable, 5 condition, 6
     * loop, 7 pager.
     */
    int getType();

    /**
     * 管理当前的Node对标签的访问
     *
     * @param p 初始化需要的参数
     * @return true=参数初始化成功  false=参数初始化出错
     */
    boolean configure(Map p);

    /**
     * 把本层的内容渲染出来
     *
     * @param data    上下文使用的JSON树(变量数据)
     * @param builder 最终结果的累积器
     */
    void render(JSONObject data, StringBuilder builder);

    /**
     * 把子节点挂接到当前节点下
     *
     * @param node Node类的子类引用
     */
    void addChild(Node node);

    /**
     * 指明是否为块作用域的节点
     *
     * @return true=涉及更深的子节点 false=只有本级才渲染的操作
     */
    boolean isBlock();

    Node getParent();

    void setParent(Node node);
}
