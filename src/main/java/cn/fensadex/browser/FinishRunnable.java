/*
 * Delayed task posted by ApplyClickListener that finishes the download activity when it runs.
 */
package cn.fensadex.browser;

class FinishRunnable implements Runnable {

    final ApplyClickListener parent;

    FinishRunnable(ApplyClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.finish();
    }
}
