/*
 * Lists the three editing stages, each with a fixed integer code, and maps a stage to the editor
 * tool that the photo-edit activity builds for it.
 */
package com.dradetia.hot97summerjam.photoflair.enums;

import com.dradetia.hot97summerjam.photoflair.activities.PhotoEditActivity;
import com.dradetia.hot97summerjam.photoflair.interfaces.EditorTool;

public enum EditMode {

    CHOOSER(0),
    CROPPER(1),
    EDITOR(2);

    private int value;

    private EditMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over the constants; a code with no match, such as 3 or -1, yields null.
     */
    public static EditMode fromValue(int value) {
        for (EditMode mode : values()) {
            if (mode.getValue() == value) return mode;
        }
        return null;
    }

    /**
     * Calls the activity's factory method that matches the mode. A null mode throws
     * NullPointerException from the enum switch, and default never runs for the three current
     * constants.
     */
    public static EditorTool getToolFor(PhotoEditActivity activity, EditMode mode) {
        EditorTool tool = null;

        switch (mode) {
            case CHOOSER:
                tool = activity.createChooser();
                break;
            case CROPPER:
                tool = activity.createCropper();
                break;
            case EDITOR:
                tool = activity.createEditor();
                break;
            default:
                break;
        }

        return tool;
    }

}
