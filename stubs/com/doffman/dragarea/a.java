// Stand-in for the DragArea library's drag event (com.doffman.dragarea.a, obfuscated as called):
// a() the extras the drag was started with, b() the action (1 started, 2 location, 3 drop,
// 4 ended), c() and d() the touch point in the receiving view's coordinates.
package com.doffman.dragarea;

import android.os.Bundle;

public class a {
	private final int action;
	private final int x;
	private final int y;
	private final Bundle extras;

	a(int action, int x, int y, Bundle extras) {
		this.action = action;
		this.x = x;
		this.y = y;
		this.extras = extras;
	}

	public Bundle a() {
		return extras;
	}

	public int b() {
		return action;
	}

	public int c() {
		return x;
	}

	public int d() {
		return y;
	}
}
