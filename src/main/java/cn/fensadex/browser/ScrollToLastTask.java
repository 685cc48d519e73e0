/*
 * Runnable that clicks the adapter's last row. It passes the child at that index relative to the
 * first visible one, e.g. count 5 with first visible 2 gives child 2. getChildAt returns null when
 * the row is not on screen.
 */
package cn.fensadex.browser;

class ScrollToLastTask implements Runnable {
    final AddItemListener owner;

    ScrollToLastTask(AddItemListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int i = owner.activity.itemAdapter.getCount() - 1;
        long id = owner.activity.itemAdapter.getItemId(i);
        owner.activity.itemList.performItemClick(owner.activity.itemList.getChildAt(i - owner.activity.itemList.getFirstVisiblePosition()), i, id);
    }
}
