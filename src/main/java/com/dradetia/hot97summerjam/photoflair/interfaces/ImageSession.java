/*
 * Contract for an editing session that holds input and output files and a current EditMode, and
 * can be cleared.
 */
package com.dradetia.hot97summerjam.photoflair.interfaces;

import com.dradetia.hot97summerjam.photoflair.enums.EditMode;

import java.io.File;

public interface ImageSession {

    public File getInputFile();

    public File getOutputFile();

    public void setFile(File file);

    public void setMode(EditMode mode);

    public void clear();

}
