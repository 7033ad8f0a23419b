// Stand-in for the DragArea library's drag listener (com.doffman.dragarea.c, obfuscated as called):
// told of each drag event for the view it was registered with.
package com.doffman.dragarea;

import android.view.View;

public interface c {
	void a(View callerView, a draggable);
}
