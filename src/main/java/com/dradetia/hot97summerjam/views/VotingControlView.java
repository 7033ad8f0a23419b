/*
 * Lets the user cast one vote per data type and index, with a checkbox image, a description, and a
 * vote count with its label. Tapping an unchecked box opens a confirm dialog: a new-vote dialog
 * when no vote is saved for this type and index, otherwise a switch-vote dialog naming the earlier
 * choice. Once the user confirms and a network is present, setChecked raises the count and calls
 * refresh. refresh first clears the earlier saved vote through saveUserData with the clearing flag
 * set, so onUserDataChanged writes Vote 0; it then runs the parent refresh with the flag off, so
 * Vote 1 is written, and stores this item's id and name as the saved vote. Dialogs go through the
 * host's DialogCallback, and all texts come from settings with their tokens replaced by
 * formatDescription.
 */
package com.dradetia.hot97summerjam.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.controllers.UserDataView;
import com.dradetia.hot97summerjam.drawables.VotingIndicatorDrawable;
import com.dradetia.hot97summerjam.fragments.dialogs.ConfirmDialogFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

/**
 * A view that lets the user vote for a data object and shows the current vote total for it.
 */

public class VotingControlView extends UserDataView implements View.OnClickListener {
	
	/**
	 * One LayoutParams instance is shared by every VotingControlView.
	 */
	private static final LinearLayout.LayoutParams MATCH_PARENT_PARAMS = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	
	private DialogCallback dialogListener;
	private TextView descriptionText;
	private ImageView checkbox;
	private String name;
	private TextView avgText;
	private TextView avgLabel;
	private View infoLayout;
	/**
	 * True only while refresh clears the previously saved vote. onUserDataChanged reads it to
	 * choose the Vote value.
	 */
	private boolean clearingVote;
	private int textColor;

	public VotingControlView(Context context, SettingsStore settings, 
			String skinPath, long dataID, DataType dataType, int dataTypeIndex,
			String text_description,
			boolean checked, int num_votes, 
			DialogCallback dialogListener) {
		
		super(context, settings, skinPath, dataID, dataType, dataTypeIndex);
		
		initView(text_description, checked, num_votes, dialogListener);
		
	}

	/**
	 * Initialize the view and inflate its layout.
	 * Sets the description, name, vote count, whether the user has already voted, and the dialog interface.
	 */
	protected void initView(String text_description, boolean checked, int num_votes, final DialogCallback dialog) {
		
		// Settings keys for this view are built from this prefix, such as "<prefix>Voting" and
		// "Term<prefix>".
		final String settingPrefix = DataType.settingPrefix(getDataType(), getDataTypeIndex());
		
		this.setLayoutParams(MATCH_PARENT_PARAMS);
		int padding = AppUtils.dpToPx(5, getContext());
		this.setPadding(padding, padding, padding, padding);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		// Must come before any findViewById below, since the child views only exist after
		// inflation.
		inflate(getContext(), R.layout.user_data_voting_control, this);

		// Parsed before the setters below, which apply it to the text views they look up.
		this.textColor = ColorUtils.parseHexColor(this.getSettings().getString("DetailTextColor", "FF000000"));

		this.checkbox = (ImageView)this.findViewById(R.id.voting_control_checkbox);
		this.checkbox.setImageDrawable(new VotingIndicatorDrawable(getContext(), getSkinPath()));
		setChecked(checked, false); // Don't increase/decrease avg count on startup, just set status 
		
		final String voting_description_key = String.format("%1$sVoting", settingPrefix);
		String text = getSettings().getSettingOrDefault(voting_description_key, getResources().
				getString(R.string.voting_control_default_description));
		// The name is set before the count and description because formatDescription swaps
		// DATANAME for getName(). setVotingDescription calls getNumVotes, which returns 0 when the
		// count was not positive and avgText was never looked up.
		setName(text_description);
		setNumVotes(num_votes);
		setVotingDescription(text);
		setDialogFragmentInterface(dialog);
		
		// Once the view has been laid out, let the whole view act as the checkbox's touch area.
		final VotingControlView control_view = this;
		// Posted so it runs after layout, when getHitRect returns the view's real bounds. Before
		// layout the rect would be empty and the delegate would catch no touches.
		post(new Runnable() {
			@Override
			public void run() {
		        final Rect outerRect = new Rect();
		        control_view.getHitRect(outerRect);
		        checkbox.setEnabled(true);
		        checkbox.setClickable(true);
		        checkbox.setOnClickListener(control_view);
		        TouchDelegate touchDelegate = new TouchDelegate( outerRect, checkbox );
		        control_view.setTouchDelegate( touchDelegate );
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (isChecked()) {
			// Nothing is submitted when the checkbox is already checked.
			onVoteIgnored();
		} else {
			// -1 is the default when no vote id is stored for this data type and index.
			long int_id = getSavedVoteId(getSettings(), getDataType(), getDataTypeIndex());
			if (int_id == -1) {
		    	showNewVoteDialog();
		    } else {
		    	showSwitchVoteDialog();
		    }
		}
	}
	
	protected void showNoNetworkDialog() {
		final String no_network_text = getSettings().getString("VoteTextNoNetworkDialog", "No network connection detected.  You must be connected to a network in order to submit this vote.");
		DialogFragment dialog = MessageDialog.newInstance(no_network_text, "Ok");
		getDialogFragmentInterface().showDialog(dialog, "noConnectionDialog");
	}
	
	protected void onVoteIgnored() {
		// No action by default
	}
	
	/**
	 * Turns the DetailCallbacks refresh callbacks into a single yes/no result: onRefreshStart
	 * counts as confirmed and onRefreshEnd as cancelled. The other callbacks do nothing.
	 */
	protected abstract class ConfirmationListener implements DetailCallbacks {
        public abstract void onResult(boolean confirmed);

        @Override
        public void onRefreshStart() {
            onResult(true);
        }

        @Override
        public void onRefreshEnd() {
            onResult(false);
        }

        @Override
        public void onPageSelected(int pageIndex) {
        }

        @Override
        public void onDialogPositiveSelected(View v) {
        }

        @Override
        public void onDialogNegativeSelected(View v) {
        }

		@Override
		public void onLoadingChanged(boolean isLoading) {
		}

		@Override
		public void onRatingChanged(long dataId, long rateId, boolean rate) {
		}

		@Override
		public void onEventSaved(long dataId, long eventId, long serverId,
				String dataType, String recordType, String time, boolean isAdd) {
			
		}
    }

	protected void showNewVoteDialog() {
    	String name = getName();
    	// getName() must not be null, because String.replace throws NullPointerException on a null
    	// replacement.
    	final String new_vote_token = getSettings().getString("VoteTextNewVoteToken", "NEW_VOTE_NAME");
    	
		// With the default texts and the name "Alpha", the dialog reads "You've chosen to vote for
		// Alpha.  Are you sure?".
		final String new_vote_text = getSettings().getString("VoteTextConfirmVoteDialog", "You've chosen to vote for NEW_VOTE_NAME.  Are you sure?");
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
				new_vote_text.replace(new_vote_token, name), "Yes", "Cancel");
		dialog.setListener(new ConfirmationListener() {
            public void onResult(boolean confirmed) {
        		if (confirmed) {
                    // Network is checked only after the user confirms. Without it the checkbox and
                    // count stay unchanged and a message dialog is shown instead.
                    if(AppUtils.isNetworkAvailable(getContext())) {
                		setChecked(true, true);
                    } else {
                    	VotingControlView.this.showNoNetworkDialog();
                    }
        		}
            }
		});
		getDialogFragmentInterface().showDialog(dialog, "confirmVoteDialog");

	}
	
    protected void showSwitchVoteDialog() {
    	String name = getName();
    	final String new_vote_token = getSettings().getString("VoteTextNewVoteToken", "NEW_VOTE_NAME");
		// This is "" when no name was saved, so the old-vote token is then replaced by nothing.
		String prev_vote_name = getSavedVoteName(getSettings(), getDataType(), getDataTypeIndex());
		final String old_vote_token = getSettings().getString("VoteTextOldVoteToken", "OLD_VOTE_NAME");
		
		final String switch_vote_text = getSettings().getString("VoteTextSwitchVoteDialog", "You've already voted for OLD_VOTE_NAME.  Would you like to change your vote to NEW_VOTE_NAME instead?");
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
				switch_vote_text.
				replace(new_vote_token, name).
				replace(old_vote_token, prev_vote_name), "Yes", "Cancel");
		dialog.setListener(new ConfirmationListener() {
            public void onResult(boolean confirmed) {
        		if (confirmed) {
                    if(AppUtils.isNetworkAvailable(getContext())) {
                		setChecked(true, true);
                    } else {
                    	VotingControlView.this.showNoNetworkDialog();
                    }
        		}
            }
		});
		getDialogFragmentInterface().showDialog(dialog, "switchVoteDialog");
    }
	
	@Override
	public void refresh() {
		// Clear the previously saved vote before the new one is submitted and saved.
		int int_id = getSavedVoteId(getSettings(), getDataType(), getDataTypeIndex());
    	// A saved id above 0 belongs to the previous vote for this type and index, and it is
    	// cleared first through saveUserData with false.
    	if (int_id > 0 || isClearingVote()) {
    		setIsClearingVote(true);
    		saveUserData(int_id, getDataType(), getDataTypeIndex(), false);
    	}
    	// Reset before super.refresh so this item's own change is sent with Vote 1.
    	setIsClearingVote(false);
		super.refresh();
		// Stored after the refresh, so the next tap on another item of the same type and index
		// finds this id and shows the switch dialog.
		saveVote();
	}
	
	/**
	 * Builds the same key as getVoteIdKey: if getValue() returns 3 and the index is 0, the key is
	 * "UserVoteIdForParentType3Index0". Unlike getVoteIdKey, it does not handle a null data type.
	 */
	public static int getSavedVoteId(SharedPreferences settings, DataType data_type, int data_type_index) {
		return settings.getInt(String.format("UserVoteIdForParentType%1$sIndex%2$s", data_type.getValue(), data_type_index), -1);
	}
	
	public static String getSavedVoteName(SharedPreferences settings, DataType data_type, int data_type_index) {
		return settings.getString(getVoteNameKey(data_type, data_type_index), "");
	}

	protected static String getVoteIdKey(DataType data_type, int data_type_index) {
		// A null type gives the key "", so every null-type vote shares that one key.
		if (data_type == null) {
			return "";
		}

    	return String.format("UserVoteIdForParentType%1$sIndex%2$s", data_type.getValue(), data_type_index);
	}
	
	protected static String getVoteNameKey(DataType data_type, int data_type_index) {
		if (data_type == null) {
			return "";
		}

    	return String.format("UserVoteNameForParentType%1$sIndex%2$s", data_type.getValue(), data_type_index);
	}

	protected void saveVote() {
    	String vote_name_key = getVoteNameKey(getDataType(), getDataTypeIndex());
    	String vote_id_key = getVoteIdKey(getDataType(), getDataTypeIndex());
        // getDataID() is narrowed to int, so ids beyond the int range wrap. commit writes the
        // change before returning.
        getSettings().newEditor().
        		putInt(vote_id_key, (int)getDataID()).
        		putString(vote_name_key, getName()).
        		commit();
	}

	/**
	 * Sets the vote value sent with the user data change: 0 when clearing a vote, otherwise 1.
	 */
	@Override
	public void onUserDataChanged(ContentValues contentView) {
		if (isClearingVote()) {
        	contentView.put("Vote", 0);
		} else {
	    	contentView.put("Vote", 1);
		}
	}

	/**
	 * Replaces the data type, name and people plural tokens in the given text.
	 */
	public String formatDescription(String description, int num_votes) {
		// Example: with Term<prefix> "Artist", the text "Vote for this DATATYPE" becomes "Vote for
		// this artist". Each substituted value is lower-cased, except the name.
		final String settingPrefix = DataType.settingPrefix(getDataType(), getDataTypeIndex());
		final String new_type_token = "DATATYPE";
		final String type_key = String.format("Term%1$s", settingPrefix);
		final String new_plural_type_token = "DATATYPES";
		final String plural_type_key = String.format("Term%1$sPlural", settingPrefix);
		final String new_name_token = "DATANAME";
		final String plural_people_token = "PEOPLE_PLURAL";

		String type = getSettings().getString(type_key, "");
		String type_plural = getSettings().getString(plural_type_key, "");
    	// Chooses the singular or plural resource string from num_votes.
    	String people_plural_resource = getResources().getQuantityString(R.plurals.voting_control_people_plural, 
    			num_votes);
		String people_plural_string = people_plural_resource;
		// The plural token contains the singular one, so it is replaced first.
		return description.replace(new_plural_type_token, TextUtils.isEmpty(type_plural) ? "" : type_plural.toLowerCase()).
				replace(new_type_token, TextUtils.isEmpty(type) ? "" : type.toLowerCase()).
				replace(new_type_token, TextUtils.isEmpty(type) ? "" : type.toLowerCase()).
				replace(new_name_token, TextUtils.isEmpty(getName()) ? "" : getName()).
				replace(plural_people_token, TextUtils.isEmpty(people_plural_string) ? "" : people_plural_string.toLowerCase());
	}

	/**
	 * The view is looked up once and cached for later calls.
	 */
	public void showInfoLayout() {
		if (infoLayout == null) {
			infoLayout = this.findViewById(R.id.voting_control_info_layout);
		}	
		infoLayout.setVisibility(VISIBLE);
	}

	public void hideInfoLayout() {
		if (infoLayout == null) {
			infoLayout = this.findViewById(R.id.voting_control_info_layout);
		}	
		infoLayout.setVisibility(GONE);
	}

	public String getNumVotesLabel() {
		if (avgLabel != null) {
			return avgLabel.getText().toString();
		}
		return "";
	}

	public void setNumVotesLabel(String text, int num_votes) {
		if (avgLabel == null) {
			avgLabel = (TextView)this.findViewById(R.id.voting_control_info_avg_label);
			avgLabel.setTextColor(this.textColor);
		}
		avgLabel.setText(formatDescription(text, num_votes));
	}

	public int getNumVotes() {
		if (avgText != null) {
			// Parses the text shown in avgText. Before a positive count has ever been shown,
			// avgText is null and this returns 0.
			return Integer.valueOf(avgText.getText().toString());
		}
		return 0;
	}

	protected void setNumVotes(int num_votes) {
		// A count of zero or less hides the whole info layout rather than showing 0.
		if (num_votes <= 0) {
			hideInfoLayout();
		} else {
			if (avgText == null) {
				avgText = (TextView)this.findViewById(R.id.voting_control_info_avg_text);
				avgText.setTextColor(this.textColor);
			}
			avgText.setText(String.valueOf(num_votes));
			setNumVotesLabel(getSettings().getString("UserDataNumVotesLabel", getResources().
					getString(R.string.voting_control_default_num_votes_label)), num_votes);
			showInfoLayout();
		}
	}

	public String getVotingDescription() {
		if (descriptionText != null) {
			return descriptionText.getText().toString();
		} else {
			return "";
		}
	}

	public void setVotingDescription(String text) {
		if (descriptionText == null) {
			descriptionText = (TextView)this.findViewById(R.id.voting_control_description);
		}
		descriptionText.setTextColor(this.textColor);
		descriptionText.setText(formatDescription(text, getNumVotes()));
	}
	
	public boolean isChecked() {
		if (checkbox != null) {
			return checkbox.isSelected();
		} else {
			return false;
		}
	}
	
	/**
	 * adjust_avg is false only for the initial state. When true, the count moves by one and
	 * refresh submits the vote. Example: a count of 4 with the box checked becomes 5.
	 */
	public void setChecked(boolean isChecked, boolean adjust_avg) {
		checkbox.setSelected(isChecked);
		if (adjust_avg) {
			int num_votes = this.getNumVotes();
			// Reads back the state set just above, so checking adds one and unchecking removes
			// one.
			int mod = isChecked() ? 1 : -1;
			setNumVotes(num_votes + mod);
		    refresh();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String text) {
		name = text;
	}
	
	public boolean isClearingVote() {
		return clearingVote;
	}

	protected void setIsClearingVote(boolean isClearing) {
		clearingVote = isClearing;
	}

	public DialogCallback getDialogFragmentInterface() {
		return dialogListener;
	}

	protected void setDialogFragmentInterface(DialogCallback dialogListener) {
		this.dialogListener = dialogListener;
	}

	/**
	 * Shows the dialogs used by this view.
	 */
	public static interface DialogCallback {
		public void showDialog(DialogFragment dialogFragment, String tag);
	}
}
