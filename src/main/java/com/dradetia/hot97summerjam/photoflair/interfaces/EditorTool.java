/*
 * Contract for an editor tool: it reports its EditMode and whether it accepts a
 * PhotoEditorFragment edit callback.
 */
package com.dradetia.hot97summerjam.photoflair.interfaces;

import com.dradetia.hot97summerjam.photoflair.editor.PhotoEditorFragment;
import com.dradetia.hot97summerjam.photoflair.enums.EditMode;

public interface EditorTool {

    public boolean canHandle(PhotoEditorFragment.EditCallback callback);

    public EditMode getMode();

}
