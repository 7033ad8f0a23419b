/*
 * Lets the user pick the starting photo for the editor, either from the camera or from an image
 * picker, and hands it to the hosting activity. The activity must implement ImageSession, and its
 * getInputFile() is used as the directory where each chosen photo is copied under a timestamped
 * name. The two buttons start outside activities with request code 200 for the camera and 100 for
 * the picker. onActivityResult then copies the result, asks the media scanner to index the copy
 * and passes it to onImageReady, which stores it on the host and switches the host's mode.
 */
package com.dradetia.hot97summerjam.photoflair.editor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.drawables.MultiStateDrawable;
import com.dradetia.hot97summerjam.fragments.BaseFragment;
import com.dradetia.hot97summerjam.photoflair.interfaces.EditorTool;
import com.dradetia.hot97summerjam.photoflair.interfaces.ImageSession;
import com.dradetia.hot97summerjam.photoflair.enums.EditMode;
import com.dradetia.hot97summerjam.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ChooserFragment extends BaseFragment implements EditorTool {
	
	/**
	 * Fixed name for the camera's output inside the input directory. Because the name never
	 * changes, each capture overwrites the last one, and case 200 deletes the file once the result
	 * has been handled.
	 */
	protected static final String CAMERA_TEMP_NAME = ChooserFragment.class.getSimpleName() + "_temp.jpg";

	public ChooserFragment() {
		setLayoutId(R.layout.photo_choosing_fragment);
	}
	
	/**
	 * Set in onAttach and used by every later callback, so none of them may run before the
	 * fragment is attached.
	 */
	private ImageSession host;
	
	@Override
	public EditMode getMode() {
		return EditMode.CHOOSER;
	}

	@Override
	public boolean canHandle(PhotoEditorFragment.EditCallback callback) {
		return false;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Rethrows with the activity's class name, so a host without ImageSession fails at attach
		// time rather than on its first use.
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
		
		// One skin path pattern feeds both buttons, so their normal and pressed backgrounds come
		// from the same skin; the cast requires a BaseFragmentActivity host.
		String skin = ((BaseFragmentActivity)getActivity()).getSkinPathPattern();
		
		TextView description = (TextView)getView().findViewById(R.id.pe_chooser_description_text);
    	// The description comes from settings, with a bundled string as fallback. Each EVENTNAME
    	// placeholder is then replaced by the EventName setting, or by "event" when that setting
    	// is absent.
    	String text = getSettings().getString("PFDescriptionAndroid", 
    			getResources().getString(R.string.pe_default_choosing_description));
    	text = text.replace("EVENTNAME", getSettings().getString("EventName", "event"));
		if(text != null) {
			description.setText(text);
		} else {
			description.setText(getSettings().getString("PFDescriptionAndroid", 
					getResources().getString(R.string.pe_default_choosing_description)));
		}
		
    	Button btn = (Button)getView().findViewById(R.id.pe_chooser_camera_button);
    	btn.setBackgroundDrawable(new MultiStateDrawable(getActivity(), skin, "button.png", "button_pressed.png"));
		btn.setText(getSettings().getString("TakePictureText", 
				getResources().getString(R.string.default_take_picture_button_text)));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchCamera(v);
			}
		});
    	
    	btn = (Button)getView().findViewById(R.id.pe_chooser_picker_button);
    	btn.setBackgroundDrawable(new MultiStateDrawable(getActivity(), skin, "button.png", "button_pressed.png"));
    	btn.setText(getSettings().getString("ChosePictureText", 
    			getResources().getString(R.string.default_choose_picture_button_text)));
    	btn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			launchPicker(v);
    		}
    	});
    	
    	
	}
	
	public void launchCamera(View v) {
    	// The camera writes straight to this fixed file in the host's input directory, and case
    	// 200 of onActivityResult reads it back from the same path.
    	File temp = new File(host.getInputFile(), CAMERA_TEMP_NAME);
    	try {
    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
    		startActivityForResult(intent, 200);
    	} catch(Exception e) {
    		Toast.makeText(getActivity(), R.string.toast_no_camera_found, Toast.LENGTH_LONG).show();
    	}
    }
    public void launchPicker(View v) {
    	try {
		    Intent intent = new Intent(Intent.ACTION_PICK);
		    intent.setType("image/*");
		    // Request code 100 sends the picked image to the picker branch of onActivityResult.
		    startActivityForResult(intent, 100);
    	} catch(Exception e) {
    		Toast.makeText(getActivity(), R.string.toast_no_image_picker_found, Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results are routed by request code; any code other than 100 or 200 is ignored.
    	switch(requestCode) {
	    	case 100:
	    		if(resultCode == Activity.RESULT_OK) {
	    			Uri uri = null;
	    			if(data != null) {
	    				uri = data.getData();
	    				if(uri != null) {
			    			// The picker returns a content URI, so its DATA column is queried for
			    			// a file path that can be copied. A missing row, column or path leaves
			    			// temp null and ends in the file-not-found toast.
			    			String[] projection = { MediaStore.Images.Media.DATA };
			    			Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
			    			
			    			File temp = null;
			    			if(cursor != null) {
				    			if(cursor.moveToFirst()) {
					    			int index = cursor.getColumnIndex(projection[0]);
					    			String path = index >= 0 ? cursor.getString(index) : null;
					    			if(path != null) {
						    			temp = new File(path);
					    			}
				    			}
				    			cursor.close();
			    			}
			    			
			    			if(temp != null && temp.exists()) {
						    	// Copied into the input directory under a fresh timestamped name.
						    	// On a copy failure the break leaves the switch, so onImageReady
						    	// is skipped.
						    	File dest = new File(host.getInputFile(), createFileName());
						    	try {
						    		FileUtils.copyRecursively(temp, dest);
						    		MediaScannerConnection.scanFile(
						    				getActivity(),
						    			    new String[]{ dest.getAbsolutePath() }, null, null);
						    	} catch(IOException e) {
						    		Toast.makeText(getActivity(), R.string.toast_no_storage_for_image, Toast.LENGTH_LONG).show();
						    		e.printStackTrace();
						    		break;
						    	}
						    	onImageReady(dest);
			    			} else {
			    				Toast.makeText(getActivity(), R.string.pe_default_file_not_found_text, Toast.LENGTH_LONG).show();
			    			}
	    				}
	    			}
	    		}
	    		break;
	    	case 200:
	    		// Read back from the same fixed path launchCamera used. A cancelled capture or a
	    		// missing file goes straight to the delete at the end of this case.
	    		File temp = new File(host.getInputFile(), CAMERA_TEMP_NAME);
	    		if(resultCode == Activity.RESULT_OK && temp != null && temp.exists()) {
			    	File dest = new File(host.getInputFile(), createFileName());
			    	try {
			    		FileUtils.copyRecursively(temp, dest);
			    		// This branch asks for indexing by broadcast, while the picker branch uses
			    		// MediaScannerConnection.
			    		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			    		intent.setData(Uri.fromFile(dest));
			    		getActivity().sendBroadcast(intent);
			    	} catch(IOException e) {
			    		Toast.makeText(getActivity(), R.string.toast_no_storage_for_image, Toast.LENGTH_LONG).show();
			    		e.printStackTrace();
			    		// Deleted here as well, because the break below skips the delete at the
			    		// end of this case.
			    		FileUtils.deleteRecursively(temp);
			    		break;
			    	}
			    	onImageReady(dest);
	    		}
	    		FileUtils.deleteRecursively(temp);
	    		break;
    	}
    }
    
    /**
     * Names a file by the current time in milliseconds, so two calls within the same millisecond
     * produce the same name.
     */
    protected String createFileName() {
    	return String.valueOf(new Date().getTime()) + ".jpg";
    }
    
    /**
     * A null or missing file is ignored. Otherwise the file becomes the session's file, and the
     * host switches to cropping or editing as shouldCrop decides.
     */
    protected void onImageReady(File f) {
    	if(f != null && f.exists()) {
    		host.setFile(f);
    		if(shouldCrop(f)) {
    			host.setMode(EditMode.CROPPER);
    		} else {
    			host.setMode(EditMode.EDITOR);
    		}
    	}
    }
    
    /**
     * Always true here, so every chosen image is sent to the cropper.
     */
    public boolean shouldCrop(File f) {
    	return true;
    }
}
