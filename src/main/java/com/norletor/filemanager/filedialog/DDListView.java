package com.norletor.filemanager.filedialog;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.Timer;

/**
 * The list of the list mode. While a touch drag stays at the top or bottom edge, ListScrollTask
 * ticks ListScrollHandler, which moves one row per tick.
 */
public class DDListView extends ListView {
	boolean scrolling;
	boolean scrollDown;
	boolean useSmoothScroll;
	boolean scrollTaskRunning;
	Method smoothScrollMethod;
	Handler scrollHandler;
	// One timer thread per view, made on the first edge touch.
	private Timer scrollTimer;
	int scrollPosition;
	int selectionOffset;
	int bottomOffset;
	View targetView;

	public DDListView(Context context) {
		super(context);
		init();
	}

	public DDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		scrollHandler = new ListScrollHandler(this);
		try {
			smoothScrollMethod = AbsListView.class.getMethod("smoothScrollToPosition", int.class);
			useSmoothScroll = true;
		} catch (NoSuchMethodException e) {
			smoothScrollMethod = null;
			useSmoothScroll = false;
		}
	}

	/**
	 * The edge band is an eighth of the height. Entering it at the top scrolls up from the first
	 * visible row, at the bottom down from the last one; leaving it or lifting stops.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE) {
			int y = (int) event.getY();
			int edge = getHeight() / 8;
			if (y < edge || y > getHeight() - edge) {
				scrollDown = y > getHeight() - edge;
				View first = getChildAt(0);
				int rowHeight = first != null ? first.getHeight() : 0;
				bottomOffset = getHeight() - rowHeight;
				if (!scrolling) {
					scrollPosition = scrollDown ? getLastVisiblePosition() : getFirstVisiblePosition();
					selectionOffset = scrollDown ? bottomOffset : 0;
				}
				scrolling = true;
				if (!scrollTaskRunning) {
					scrollTaskRunning = true;
					if (scrollTimer == null) scrollTimer = new Timer(true);
					scrollTimer.schedule(new ListScrollTask(this), 0L);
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
