package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.util.ArrayList;

/**
 * Lists every event instance by name. A picked instance must pass its access code check; it is
 * then saved as the selected instance and reported to every InstanceSelectedListener.
 */
public class InstanceSelectorDialog extends DialogFragment {
	private SettingsStore settings;
	
	private ArrayList<InstanceSelectedListener> listeners = new ArrayList<InstanceSelectedListener>();
	private ArrayList<DialogInterface.OnCancelListener> cancelListeners = new ArrayList<DialogInterface.OnCancelListener>();
	
	public InstanceSelectorDialog(SettingsStore settings) {
		this.settings = settings;
	}
	
	/** For the system, which rebuilds a shown list after a restart. */
	public InstanceSelectorDialog() {
	}
	
	/**
	 * The listeners of the screen that asked do not come back with a rebuilt list, so it closes;
	 * the screen asks again where it needs a choice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (settings == null) {
			setShowsDialog(false);
			dismiss();
		}
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The context and fragment manager are kept for the access check, which can finish after
		// this fragment has gone with its dialog.
		final Context context = getActivity();
		final FragmentManager fragmentManager = getFragmentManager();
		
		final ArrayList<EventInstance> instances = new ArrayList<EventInstance>();
		Cursor cursor = EventInstance.getInstancesCursor(context);
		while (cursor.moveToNext()) {
			instances.add(EventInstance.fromCursor(cursor));
		}
		cursor.close();
		
		String[] names = new String[instances.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = instances.get(i).getName();
		}
		
		return new AlertDialog.Builder(context)
			.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					final EventInstance instance = instances.get(which);
					
					instance.verifyAccess(context, fragmentManager, settings, new EventInstance.VerifyCallback() {
						public void onVerified(boolean verified) {
							if (verified) {
								instance.saveSelected(settings);
								for (InstanceSelectedListener listener : listeners) {
									listener.onInstanceSelected(instance);
								}
							} else {
								// Declining the access code leaves no instance picked, which
								// the cancel listeners handle as if the list was cancelled.
								for (DialogInterface.OnCancelListener listener : cancelListeners) {
									listener.onCancel(dialog);
								}
							}
						}
					});
				}
			})
			.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		for (DialogInterface.OnCancelListener listener : cancelListeners) {
			listener.onCancel(dialog);
		}
	}
	
	public void addListener(InstanceSelectedListener listener) {
		listeners.add(listener);
	}
	
	public void addCancelListener(DialogInterface.OnCancelListener listener) {
		cancelListeners.add(listener);
	}
	
	public interface InstanceSelectedListener {
		public void onInstanceSelected(EventInstance instance);
	}
}
