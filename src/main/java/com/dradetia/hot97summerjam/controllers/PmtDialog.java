/*
 * Lets the user pick push topics from a list read from a content provider. Each topic gets its own
 * checkbox, and one extra "all" checkbox sits above the list. The starting state comes from topic
 * ids and an all-selected flag kept in appPreferences. Clicks come back through onItemClick with
 * the type code each checkbox was bound with: 1000 for "all" and 1001 for a topic.
 * selectedTopicIds is the shared selection that both toggle handlers keep up to date. On dismiss
 * the selection is registered through registerGroups and the all flag is written back to
 * preferences.
 */
package com.dradetia.hot97summerjam.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.models.KeyedItem;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.UrbanAirshipUtils;
import com.dradetia.hot97summerjam.views.CheckBoxListItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PmtDialog extends BaseDialog implements CheckBoxListItemView.OnItemClickListener {

	private LinearLayout topicsContainer;

	private FrameLayout selectAllContainer;
	private LinearLayout topicsListContainer;

	private CheckBoxListItemView allTopicsCheckBox;

	/**
	 * True only when the topic query returned at least one row. Callers read it through
	 * hasTopics().
	 */
	private boolean hasTopics = false;

	private boolean allTopicsSelected;
	/**
	 * Ids of the selected topics. It starts from the stored ids and then changes with every click.
	 */
	private Set<Integer> selectedTopicIds = new HashSet<Integer>();
	/**
	 * Topic checkboxes in list order. The "all" checkbox is kept out of this list so that counts
	 * and bulk toggles cover only real topics.
	 */
	private List<CheckBoxListItemView> topicViews = new ArrayList<CheckBoxListItemView>();

	public PmtDialog(Context context, DataType dataType,
			SettingsStore settings, String skinPath) {
		super(context, dataType, settings, skinPath, "Push Topics");

		RelativeLayout body = (RelativeLayout) findViewById(R.id.body);
		// The containers must be inflated before bindParentDismiss runs, because it adds views
		// into them.
		LayoutInflater.from(context).inflate(R.layout.push_messages_dialog,
				body, true);

		topicsContainer = (LinearLayout) findViewById(R.id.pushmsgs_container);
		selectAllContainer = (FrameLayout) findViewById(R.id.select_all_pushmsgs_container);
		topicsListContainer = (LinearLayout) findViewById(R.id.pushmsgs_list_container);

		bindParentDismiss();
	}

	public void bindParentDismiss() {
		Cursor cursor = queryTopics();

		// Loads the stored ids before the checkboxes are built, so each one starts in its saved
		// state.
		loadSelectedTopics();

		if (cursor != null) {
			// Stays false when the cursor is null or empty, and in that case no checkboxes are
			// built.
			hasTopics = cursor.moveToFirst();
		}

		if (hasTopics) {
			topicsContainer.setVisibility(View.VISIBLE);

			loadSelectAllState();

			// build "all" checkbox
			allTopicsCheckBox = (CheckBoxListItemView) View.inflate(
					getContext(), R.layout.checkbox_list_item, null);
			allTopicsCheckBox.bindCheckBox(this, 1000,
					skinPathFormat, allTopicsSelected,
					context.getResources().getString(R.string.dialog_all_push_topics_label),
					false);
			selectAllContainer.addView(allTopicsCheckBox);

			// build list of topics checkboxes
			CheckBoxListItemView topicView;
			// A do-while is used because moveToFirst has already placed the cursor on the first
			// row. A plain while around moveToNext would skip that row.
			do {
				KeyedItem topic = new KeyedItem();
				topic.id = cursor.getInt(cursor.getColumnIndex("_id"));
				topic.name = cursor.getString(cursor.getColumnIndex("Name"));

				topicView = (CheckBoxListItemView) View.inflate(getContext(),
						R.layout.checkbox_list_item, null);
				// When the all flag was saved as on, every topic starts checked and is added to
				// the set. For example, stored ids {3} with topics 3 and 5 becomes {3, 5}.
				if (allTopicsSelected) {
					topicView.bindCheckBox(this, 1001,
							skinPathFormat, true, topic.name, true);
					if (!selectedTopicIds.contains(topic.id)) {
						selectedTopicIds.add(topic.id);
					}
				} else {
					if (selectedTopicIds.contains(topic.id)) {
						topicView.bindCheckBox(this, 1001,
								skinPathFormat, true, topic.name, true);
					} else {
						topicView.bindCheckBox(this, 1001,
								skinPathFormat, false, topic.name, true);
					}
				}
				// Attaches the topic's id to its view. The toggle handlers read the id back from
				// here.
				topicView.setFilterObject(topic);
				topicsListContainer.addView(topicView);
				topicViews.add(topicView);

			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}
	}

	private Cursor queryTopics() {
		Resources res = context.getResources();
		String projection[] = res
				.getStringArray(R.array.push_topic_projection);
		Uri uri = Uri.parse(String.format(res.getString(R.string.push_topic_uri),
				context.getPackageName()));
		// The sort order comes from a resource string, so the order of the rows sets the order of
		// the checkboxes.
		String sortOrder = res.getString(R.string.push_topic_sort);

		return context.getContentResolver().query(uri, projection, null, null,
				sortOrder);
	}

	// applies the "all" checkbox state to every topic checkbox
	private void onSelectAllToggled(CheckBoxListItemView checkBox) {
		// When "all" is switched on, every listed topic is checked and added to the set. When it
		// is switched off, every topic is cleared.
		allTopicsSelected = checkBox.getCheckedState();
		if (checkBox.getCheckedState()) {
			for (CheckBoxListItemView topicView : topicViews) {
				topicView.setCheckedState(true);
				topicView.updateCheckImage();
				if (!selectedTopicIds
						.contains(topicView.getFilterObject().id)) {
					selectedTopicIds.add(topicView.getFilterObject().id);
				}
			}
		} else {
			for (CheckBoxListItemView topicView : topicViews) {
				topicView.setCheckedState(false);
				topicView.updateCheckImage();
				// Removes only the ids of listed topics. A stored id with no matching topic row
				// stays in the set.
				selectedTopicIds.remove(topicView.getFilterObject().id);
			}
		}
	}

	private void onTopicToggled(CheckBoxListItemView checkBox) {
		if (checkBox.getFilterObject() != null) {
			// a topic is toggled
			if (checkBox.getCheckedState()) {
				// check it off if it's checked
				if (!selectedTopicIds.contains(checkBox.getFilterObject().id)) {
					selectedTopicIds.add(checkBox.getFilterObject().id);
				}
			} else {
				// uncheck it from hash if it's unchecked
				if (selectedTopicIds.contains(checkBox.getFilterObject().id)) {
					selectedTopicIds.remove(checkBox.getFilterObject().id);
				}
			}

			// if all topics are toggled, check it off
			int selectedVisible = 0;
			for (CheckBoxListItemView topicView : topicViews) {
				if (selectedTopicIds.contains(topicView.getFilterObject().id)) {
					selectedVisible++;
				}
			}
			if (selectedVisible != topicViews.size()) {
				allTopicsCheckBox.setCheckedState(false);
				allTopicsCheckBox.updateCheckImage();
				allTopicsSelected = false;
			} else {
				allTopicsCheckBox.setCheckedState(true);
				allTopicsCheckBox.updateCheckImage();
				allTopicsSelected = true;
			}
		}
	}

	private void loadSelectedTopics() {
		// Copies the ids stored in preferences into the set. The set ignores duplicates.
		Set<Integer> tags = UrbanAirshipUtils.getTopicIds(appPreferences);

		for (int tag : tags) {

            if (!selectedTopicIds.contains(tag)) {
				selectedTopicIds.add(tag);
			}
		}
	}

	private void loadSelectAllState() {
		allTopicsSelected = appPreferences.getBoolean(
				"PushTopicsSelectedAll", false);
	}

	/**
	 * commit writes the flag before returning. The result is always false, and dismiss does not
	 * use it.
	 */
	private boolean saveSelectAllState() {
		SharedPreferences.Editor e = appPreferences.newEditor();
		e.putBoolean("PushTopicsSelectedAll", allTopicsSelected);
		e.commit();
		return false;
	}

	@Override
	public void dismiss() {
		try {
            // If registration throws, the error is only printed, and the flag is still saved
            // before the dialog closes.
            UrbanAirshipUtils.registerGroups(appPreferences, selectedTopicIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveSelectAllState();
		super.dismiss();
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	public boolean hasTopics() {
		return hasTopics;
	}

    @Override
	public void onItemClick(CheckBoxListItemView view, Integer type) {
		// Routes each click by the type code given to bindCheckBox. Any other code is ignored.
		switch (type) {
		case 1000:
			onSelectAllToggled(view);
			break;
		case 1001:
			onTopicToggled(view);
			break;
		default:
			break;
		}
	}
}
