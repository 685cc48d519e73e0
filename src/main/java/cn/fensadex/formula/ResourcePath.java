/*
 * Turns a resource path from the first argument into a URL. Depending on a mode given as the
 * second argument (default 1), the URL may point at a copy under the Updates folder of the app
 * root.
 */
package cn.fensadex.formula;

import cn.fensadex.browser.AndroidApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class ResourcePath implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() == 1) {
            args.add(new Operand(1));
        }
        if (args.size() > 1) {
            String url = args.get(0).asString(item);
            if (url == null)
                return null;
            int mode = args.get(1).asInt(item);
            // The leading slash is dropped so the path resolves under Updates instead of from the
            // filesystem root.
            if (url.startsWith("/"))
                url = url.substring(1);

            // mode 1 always uses the local update file, -1 only when it exists
            if (mode != 0) {
                File file = new File(AndroidApp.rootDir, "Updates/" + url);
                if (mode == -1 && file.exists())
                    mode = 1;
                // With mode 0, or -1 with no file present, the relative path is kept; any other
                // mode value also keeps it.
                if (mode == 1)
                    url = "file://" + file.getAbsolutePath();
            }

            return new Operand(url);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
