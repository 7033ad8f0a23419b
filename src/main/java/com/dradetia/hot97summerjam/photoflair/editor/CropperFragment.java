/*
 * Crops the session's output image to a square before editing. It does this mainly by starting the
 * app's own CropImage activity, with a 1:1 aspect and the same file as input and output, and it
 * has CropTask as a background alternative. The host activity must implement ImageSession. A
 * missing file, a null crop result or a failed background crop clears the session, while success
 * switches the host to editor mode.
 */
package com.dradetia.hot97summerjam.photoflair.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.fragments.BaseFragment;
import com.dradetia.hot97summerjam.photoflair.interfaces.EditorTool;
import com.dradetia.hot97summerjam.photoflair.interfaces.ImageSession;
import com.dradetia.hot97summerjam.photoflair.enums.EditMode;
import com.dradetia.hot97summerjam.photoflair.tasks.CropTask;
import com.dradetia.hot97summerjam.photoflair.tasks.CropTask.CropCallback;

import java.io.File;

public class CropperFragment extends BaseFragment implements CropCallback, EditorTool {

	public CropperFragment() {
		setLayoutId(R.layout.photo_cropping_fragment);
	}
	
	/**
	 * Assigned in onAttach and used by all later lifecycle and result callbacks.
	 */
	private ImageSession host;
	
	@Override
	public EditMode getMode() {
		return EditMode.CROPPER;
	}

	@Override
	public boolean canHandle(PhotoEditorFragment.EditCallback callback) {
		return false;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			host = (ImageSession)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + ImageSession.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A recreated fragment waits for the crop already in progress.
		if(savedInstanceState != null && savedInstanceState.getBoolean("cropStarted", false)) {
			return;
		}
		
		// With no existing output file there is nothing to crop, so the session is cleared.
		if(host.getOutputFile() != null && host.getOutputFile().exists()) {
			// launchCrop as written always returns true, so the CropTask branch runs only for a
			// launchCrop that reports it could not start.
			if(!launchCrop(host.getOutputFile())) {
				CropTask task = new CropTask(getActivity());
				task.setCallback(this);
				task.execute(host.getOutputFile());
			}
		} else {
			host.clear();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Set on every save, so a recreated fragment skips starting the crop again in
		// onActivityCreated.
		outState.putBoolean("cropStarted", true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
	    	case 300:
	    		// A null result intent clears the session, and any non-null intent opens the
	    		// editor; the result code is not consulted.
	    		if(data == null) {
	    			host.clear();
	    			break;
	    		}
	    		openEditor();
	    		break;
    	}
	}
	
	public boolean launchCrop(File f) {
		Intent intent = new Intent();
	    // Targets the crop activity by class name inside this app's package, asks for a 1:1 aspect
	    // and has it write the result back over the input file.
	    intent.setClassName(getActivity().getPackageName(), "com.dradetia.hot97summerjam.photoflair.camera.CropImage");
	    intent.setDataAndType(Uri.fromFile(f), "image/*");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("output", Uri.fromFile(f));
	    intent.putExtra("skinPath", ((BaseFragmentActivity)getActivity()).getSkinPathPattern());
	    startActivityForResult(intent, 300);
	    return true;
	}

	protected void openEditor() {
		host.setMode(EditMode.EDITOR);
	}
	
	@Override
	public void onCropResult(Boolean success) {
		// The Boolean is unboxed here, so the task must deliver a non-null value.
		if(success) {
			openEditor();
		} else {
			showOutOfMemory();
		}
	}
	@Override
	public void onCropCancelled() {
	}
	
	/**
	 * The message comes from settings with a bundled fallback, and the session is cleared after
	 * the toast is shown.
	 */
	protected void showOutOfMemory() {
    	String text = getSettings().getString("PFOutOfMemoryText", getResources().getString(R.string.pe_default_out_of_memory_text));
    	Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    	host.clear();
    }
}
