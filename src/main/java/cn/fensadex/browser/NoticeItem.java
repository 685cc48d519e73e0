/*
 * One scheduled notice; NoticeScheduler stores its time as whole minutes since the epoch.
 */
package cn.fensadex.browser;

class NoticeItem{
	final NoticeScheduler owner;

	public int time;
	public String title;
	public String text;
	public String url;

	NoticeItem(NoticeScheduler _owner) {
		owner = _owner;
	}
}
