/*
 * Callbacks for a task list: either the whole list changed, or one task changed at a given
 * position.
 */
package cn.fensadex.browser;

public interface TaskListListener {

    public void onListChanged();

    public void onTaskChanged(int position);
}
