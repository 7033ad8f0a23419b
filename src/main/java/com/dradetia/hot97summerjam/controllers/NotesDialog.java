/*
 * Edits and stores one note attached to a parent item, using a content provider URI built from the
 * package name, the filter model value and the parent id. The constructor finds the views, then
 * loads any stored note into the editor, then wires the buttons and the text watcher. That order
 * matters because loadNote writes into noteEditText and shareButton, which bindParentDismiss looks
 * up. The share button is enabled only while there is text, and it hands the trimmed text to the
 * listener without saving it. The done button runs saveNote, which inserts, updates or deletes the
 * note to match the editor and then reports the saved text to the listener.
 */
package com.dradetia.hot97summerjam.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.views.GenericImageViewButton;

public class NotesDialog extends BaseDialog {

	private EditText noteEditText;
	/**
	 * Text of the stored note as loaded. It stays null when no row exists, and saveNote takes that
	 * null to mean it must insert a new note rather than update one.
	 */
	private String noteValue;
	/**
	 * Row id of the stored note. It is set only when loadNote finds a row, and it is used as the
	 * "_id = ?" argument for updates and deletes.
	 */
	private Integer noteId;
	GenericImageViewButton shareButton = null;
	private long parentId;
	private NoteListener listener;

	public NotesDialog(Context context, DataType dataType,
			SettingsStore settings, String skinPath, String title,
			NoteListener newListener, long dataId) {
		super(context, dataType, settings, skinPath, title);
		listener = newListener;
		parentId = dataId;

		// Must run first, because it inflates the layout that holds noteEditText and shareButton,
		// and the calls below use both.
		bindParentDismiss();

		loadNote();
		setSaveClickListener();
		setTextWatcher();
	}

	public void bindParentDismiss() {
		RelativeLayout body = (RelativeLayout) findViewById(R.id.body);
		LayoutInflater.from(context).inflate(R.layout.notes_dialog, body, true);

		shareButton = (GenericImageViewButton) findViewById(R.id.notes_share_button);
		shareButton.setImageDrawable(new BitmapDrawable(context.getResources(),
				String.format(skinPathFormat, "button_notes_share.png")));

		noteEditText = (EditText) findViewById(R.id.notes_text);
		noteEditText.setTextColor(ColorUtils.parseHexColor(appPreferences
				.getString("NotesTextColor", "FF000000")));

		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(noteEditText, InputMethodManager.SHOW_IMPLICIT);

	}

	public void loadNote() {
		Resources res = context.getResources();
		Uri uri = Uri.parse(String.format(res.getString(R.string.note_uri),
				context.getPackageName(), getFilterModel().getValue(),
				parentId));
		String[] projection = res.getStringArray(R.array.note_projection);
		Cursor dbCursor = context.getContentResolver().query(uri, projection,
				null, null, "");
		// An empty result leaves noteValue and noteId null and the editor blank. Only the first
		// row is read.
		if (dbCursor.moveToFirst()) {
			noteId = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
			noteValue = dbCursor.getString(dbCursor.getColumnIndex("Note"));
			noteEditText.setText(noteValue); // getting the note
		}

		// Sets the share button's starting state to match the loaded note. After that the text
		// watcher keeps it in step as the user types.
		if (StringUtils.isEmpty(noteValue)) {
			shareButton.setDisabledState(true);
		} else {
			shareButton.setDisabledState(false);
		}

		dbCursor.close();
	}

	@Override
	protected void bindDoneButton() {
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Saves before dismissing, so the edited text is written out when the dialog
				// closes.
				saveNote();
				dismiss();
			}
		});
	}

	public void setSaveClickListener() {

		// share button
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Passes the trimmed text but does not store it. Only saveNote writes to the
				// provider.
				listener.onNoteSubmitted(noteEditText.getText()
						.toString().trim());
			}
		});
	}

	// enable the share button only while the note has text
	public void setTextWatcher() {

		noteEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable pStr) {

				// Trimming makes whitespace-only text count as empty, so "   " disables the share
				// button.
				if (StringUtils.isEmpty(noteEditText.getText().toString()
						.trim())) {
					shareButton.setDisabledState(true);
				} else {
					shareButton.setDisabledState(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	public void saveNote() {
		ContentValues values = new ContentValues();
		// Comparisons use the trimmed text. For example, stored "milk" and typed "  milk " are
		// equal, so nothing is written and no callback fires.
		String inputNotes = noteEditText.getText().toString().trim();
		String note = inputNotes;

		Resources res = context.getResources();
		Uri uri = Uri.parse(String.format(res.getString(R.string.note_uri),
				context.getPackageName(), getFilterModel().getValue(),
				parentId));

		// no stored note yet: insert a new one unless the input is empty
		if (noteValue == null) {
			if (!StringUtils.isEmpty(note)) {
				values.put("ParentID", parentId);
				values.put("ParentType", getFilterModel().getValue());
				values.put("Note", noteEditText.getText().toString());

				context.getContentResolver().insert(uri, values);
			} else {
				return;
			}
		} else if (noteValue.equals(note)) {
			return;
		} else if (StringUtils.isEmpty(note)) {
			String[] noteIdStr = new String[1];
			noteIdStr[0] = String.valueOf(noteId);
			context.getContentResolver().delete(uri, "_id = ?", noteIdStr);
		} else {
			values.put("Note", note);
			String noteIdStr[] = new String[1];
			noteIdStr[0] = String.valueOf(noteId);
			context.getContentResolver().update(uri, values, "_id = ?",
					noteIdStr);
		}
		// Reached only after an insert, a delete or an update. After a delete the listener
		// receives an empty string.
		listener.onNoteSaved(note);
	}

	// The callback interface
	public interface NoteListener {

		public void onNoteSubmitted(String note);

		public void onNoteSaved(String note);
	}

}
