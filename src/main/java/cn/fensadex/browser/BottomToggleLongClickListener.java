/*
 * Long-pressing the close button toggles its ALIGN_PARENT_BOTTOM rule, moving it between the
 * bottom of its RelativeLayout parent and its place without that rule; returning true consumes the
 * long click.
 */
package cn.fensadex.browser;

import android.view.View;
import android.widget.RelativeLayout;

class BottomToggleLongClickListener implements View.OnLongClickListener{
	final BrowserActivity activity;

	BottomToggleLongClickListener(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.closeButton.getLayoutParams();
		if(layoutParams.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]!=0){
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		}else{
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		activity.closeButton.setLayoutParams(layoutParams);
		return true;
	}
}
