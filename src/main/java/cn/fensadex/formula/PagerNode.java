/*
 * Block node that builds pagination data and renders its children against that data instead of the
 * page data. On first render it reads the total page count and works out a URL format with a %d
 * page slot and the current page. It then stores first, last, prior, next, page and an optional
 * list of nearby links as _navi in the data, and later renders with the same data reuse that
 * object. configure must succeed first, since it sets the total operand and the size,
 * page-parameter and url defaults.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 翻页节点，生成分页链接
 */
class PagerNode implements Node {
    final Template context;
    private final ArrayList children;
    private Node parent;
    /**
     * Operand that gives the total number of pages, not the number of items.
     */
    private Operand total;
    /**
     * Number of page links put into list. A value of 0 or below leaves list out.
     */
    private int pageSize;
    private String urlPattern;
    private String pageParam;
    /**
     * When true, a result of fewer than two pages renders nothing.
     */
    private boolean smartLinks;

    PagerNode(final Template main) {
        context = main;
        children = new ArrayList();
    }

    @Override
    public void addChild(final Node node) {
        if (node != null) {
            node.setParent(this);
            children.add(node);
        }
    }

    @Override
    public void render(final JSONObject data, final StringBuilder builder) {
        if (data == null) {
            return;
        }
        int begin = 1;
        int m, n, x, i, len;
        JSONObject item, list, v;
        String uri, fmt, key;

        try {
            // Caching under _navi means the URL parsing and link building run once per data
            // object.
            if (!data.has("_navi")) {
                int final_page = total.asInt(data); // 计算总页数
                if (final_page < 2 && smartLinks) { // 只有在有分页时才产生分页代码
                    return; // 只有1页，且智能标签开启，直接返回
                }
                // 根据模式要求计算或者生成下一页的链接
                if (urlPattern.indexOf("%d") <= 0) { // 自己解析页码的位置和页参数
                    // An empty or missing url falls back to SERVER.REQUEST_URI from the data.
                    if (urlPattern.length() < 1 && data.has("SERVER.REQUEST_URI")) {
                        fmt = data.getString("SERVER.REQUEST_URI");
                    } else {
                        fmt = urlPattern;
                    }
                    fmt = fmt.replace("%", "%%"); // percent escapes stay literal in the format
                    // 调整页码参数的格式
                    len = pageParam.length();
                    x = fmt.indexOf(pageParam); // 在uri中的参数位置
                    // A match at position 0 is not accepted. Example: /list?page=3 becomes
                    // /list?page=%d with begin 3, and page=3&x=1 also gives begin 3.
                    while (x > 0) { // 找到了页码参数
                        x = x + len; // 跳过参数名
                        // A match must be followed by = or / to count. c is NUL when the name ends
                        // the string.
                        char c = x < fmt.length() ? fmt.charAt(x) : '\0';
                        if (c == '=' || c == '/') { // URL/qs风格
                            begin = 1; // 用于前端页码显示
                            try {
                                // The current page is the run of digits after the separator. If
                                // none parse, begin stays 1.
                                begin = Integer.parseInt(fmt.substring(x + 1).split("\\D")[0]);
                            } catch (Exception je) {
                            }
                            i = x + 1; // 跳过分隔字符
                            while (i < fmt.length() && Character.isDigit(fmt.charAt(i))) {
                                i++;
                            }
                            // Only the digits after the separator are replaced with %d, and the
                            // rest is kept. For example, /list/page/7/x becomes /list/page/%d/x
                            // with begin 7.
                            fmt = fmt.substring(0, (x + 1)) + "%d" + fmt.substring(i);
                            break;
                        }
                        // A letter or digit after the name means a longer word such as pages, so
                        // the search moves to the next occurrence.
                        if (Character.isLetterOrDigit(c)) {
                            x = fmt.indexOf(pageParam, x + 1);
                            continue;
                        }
                        // Any other following character, including the end of the string, leaves
                        // the URL as it is, appends %d to its end, and starts at page 1.
                        fmt = fmt + "%d";
                        begin = 1; // 起始无页码
                        break;
                    }
                    // x below 1 means no usable match, so a new parameter is appended: /list
                    // becomes /list?page=%d, and /list?a=1 becomes /list?a=1&page=%d.
                    if (x < 1) {
                        if (fmt.indexOf('?') >= 0) {
                            fmt += "&";
                        } else {
                            fmt += "?";
                        }
                        fmt += pageParam; // 如果没有找到页码参数，则添加一个参数
                        fmt += "=%d";
                    }
                } else { // 带%d的URL，直接使用，当前页码取自GET参数
                    fmt = urlPattern;
                    // The current page is GET.<pageParam>; without it the pager starts at page 1.
                    begin = data.optInt("GET." + pageParam); // 当前页码
                }

                if (begin < 1) { // 页码至少为1
                    begin = 1;
                }
                item = new JSONObject();
                // first and last are always set. prior and next are set only when that neighbour
                // page exists, so children can test for them.
                item.put("first", String.format(fmt, 1));
                item.put("last", String.format(fmt, final_page));
                if (begin > 1) {
                    item.put("prior", String.format(fmt, begin - 1));
                }
                if (begin < final_page) {
                    item.put("next", String.format(fmt, begin + 1));
                }
                item.put("page", begin);

                if (pageSize > 0) {
                    list = new JSONObject();
                    n = 0;
                    // The window starts about half a size before the current page, and m is
                    // incremented before each use. With begin 7 and size 10 the window shows pages
                    // 3 to 12; with begin 2 the start clamps so it begins at 1.
                    m = begin - pageSize / 2; // 当前页居中显示
                    if (m < 0) {
                        m = 0;
                    }
                    // 以三位序号为键保存各页码链接
                    while (n++ < pageSize) {
                        m++;
                        // The window stops at the last page rather than shifting back, so near the
                        // end it holds fewer links.
                        if (m > final_page) {
                            break;
                        }
                        uri = String.format(fmt, m);
                        // Zero-padded keys 001, 002 and so on name the entries in order.
                        key = String.format("%03d", n);
                        v = new JSONObject();
                        list.put(key, v);

                        v.put("href", uri);
                        v.put("title", m);
                        if (m == begin) {
                            v.put("current", "current");
                        }
                    }
                    item.put("list", list);
                }
                data.put("_navi", item);
            } else {
                item = data.getJSONObject("_navi");
            }
        } catch (Exception ote) {
            // Any exception while building the navigation data makes this node render nothing.
            return;
        }

        // Children see only the navigation object, so their names resolve against first, next,
        // list and the like.
        for (Object node : children) {
            ((Node) node).render(item, builder);
        }
    }

    @Override
    public boolean isBlock() {
        return true;
    }

    @Override
    public boolean configure(final Map params) {
        String v;
        if (!params.containsKey("total")) { // 总页数参数必备
            return false;
        }
        v = (String) params.get("total");

        total = context.parseValue(v);
        if (total == null) {
            return false;
        }

        if (params.containsKey("size")) { // 从标签的size属性获取
            v = (String) params.get("size");
            pageSize = Integer.parseInt(v);
        } else {
            pageSize = 10; // 默认10个页码
        }
        if (params.containsKey("page")) { // 从标签的page属性获取
            v = (String) params.get("page");
            pageParam = v;
        } else {
            pageParam = "page"; // 默认页码参数名为page
        }
        if (params.containsKey("url")) {
            urlPattern = (String) params.get("url");
        } else {
            urlPattern = "";
        }// URL模式，可以含%d页码占位符
        if (params.containsKey("smart")) { // 是否在单页时省略分页标签?
            v = (String) params.get("smart");
            v = v.toLowerCase();
            // Only 1, true or yes, in any letter case, turn smart mode on. Otherwise it stays
            // false.
            if (v.equals("1") || v.equals("true") || v.equals("yes")) {
                smartLinks = true;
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
        return 7;
    }
}
