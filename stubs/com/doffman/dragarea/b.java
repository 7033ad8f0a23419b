// Stand-in for the DragArea library's drag shadow builder (com.doffman.dragarea.b, obfuscated as
// called): a(size, offset) gives the shadow's size and the touch point inside it, a(canvas) draws it.
package com.doffman.dragarea;

import android.graphics.Canvas;
import android.graphics.Point;

public interface b {
	void a(Point dragViewDim, Point startOffset);

	void a(Canvas dragCanvas);
}
