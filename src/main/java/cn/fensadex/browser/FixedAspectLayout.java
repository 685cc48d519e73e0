/*
 * A frame layout that keeps its height at aspect times its width, shrinking whichever side is too
 * long for the space offered.
 */
package cn.fensadex.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixedAspectLayout extends FrameLayout {

	/**
	 * Height divided by width.
	 */
	private float aspect = 0.75f;

	public FixedAspectLayout(Context context, AttributeSet attribs) {
		super(context, attribs);
	}

	public float getAspect() {
	    return aspect;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (width == 0) {
            height = 0;
        } else {
            // Fits the largest box of this ratio inside the offered size, e.g. with 0.75, 1000 by
            // 1000 gives 1000 by 750 and 1000 by 600 gives 800 by 600. A zero width gives zero
            // height, and the measure modes are kept as given.
            if ((float)height / width < aspect) {
                width = (int)(height / aspect);
            } else {
                height = (int) (width * aspect);
            }
        }
		super.onMeasure(
		    MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
		    MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
	}

	public void setAspect(float value) {
	    if (aspect != value) {
	        aspect = value;
	        requestLayout();
	    }
	}
}
