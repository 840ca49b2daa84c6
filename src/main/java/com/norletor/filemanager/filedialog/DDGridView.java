package com.norletor.filemanager.filedialog;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

import java.lang.reflect.Method;
import java.util.Timer;

/**
 * The grid of the grid mode. While a touch drag stays at the top or bottom edge, GridScrollTask
 * ticks GridScrollHandler, which jumps a few items per tick.
 */
public class DDGridView extends GridView {
	boolean scrolling;
	boolean scrollDown;
	boolean useSmoothScroll;
	boolean scrollTaskRunning;
	Method smoothScrollMethod;
	Handler scrollHandler;
	// One timer thread per view, made on the first edge touch.
	private Timer scrollTimer;

	public DDGridView(Context context) {
		super(context);
		init();
	}

	public DDGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		scrollHandler = new GridScrollHandler(this);
		try {
			smoothScrollMethod = AbsListView.class.getMethod("smoothScrollToPosition", int.class);
			useSmoothScroll = true;
		} catch (NoSuchMethodException e) {
			smoothScrollMethod = null;
			useSmoothScroll = false;
		}
	}

	/**
	 * The edge band is an eighth of the height; leaving it or lifting stops the scrolling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE) {
			int y = (int) event.getY();
			int edge = getHeight() / 8;
			if (y < edge || y > getHeight() - edge) {
				scrollDown = y > getHeight() - edge;
				scrolling = true;
				if (!scrollTaskRunning) {
					scrollTaskRunning = true;
					if (scrollTimer == null) scrollTimer = new Timer(true);
					scrollTimer.schedule(new GridScrollTask(this), 0L);
				}
			} else {
				scrolling = false;
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			scrolling = false;
		}
		return super.onTouchEvent(event);
	}
}
