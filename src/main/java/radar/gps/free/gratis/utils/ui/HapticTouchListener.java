package radar.gps.free.gratis.utils.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Performs the given haptic feedback constant when a view is touched. It returns false, so the
 * view's click still fires.
 */
public class HapticTouchListener implements View.OnTouchListener {

	private int feedbackConstant;

	public HapticTouchListener(int feedbackConstant) {
		this.feedbackConstant = feedbackConstant;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the first touch down vibrates, not the moves or the release that follow.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.performHapticFeedback(feedbackConstant);
		}
		return false;
	}
}
