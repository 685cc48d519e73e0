/*
 * Runnable that runs its script in the page by loading it as a javascript: URL, e.g. "f()" loads
 * "javascript:f()".
 */
package cn.fensadex.browser;

class ScriptRunner implements Runnable {
    final BrowserView view;
    final String script;

    ScriptRunner(BrowserView view, String script) {
        this.view = view;
        this.script = script;
    }

    @Override
    public void run() {
        view.loadUrl("javascript:" + script);
    }

}
