/*
 * Shows a submenu as a popup. It queries a content provider for the items under one menu id of the
 * selected event instance, then adds a bold, centred TextView per row, with white dividers between
 * rows, onto a background image from the current skin. Tapping a row closes the popup and passes
 * the row's label and its Custom column to ActionDispatcher. The context, settings, fragment
 * manager and menu id come from the constructor. When the system recreates the fragment, onCreate
 * rebuilds them from the activity and from the menu id saved in onSaveInstanceState.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class SubmenuDialogFragment extends DialogFragment {
	private Context context;
	private FragmentManager fragmentManager;
	
	private int menuId;
	
	private String skinName;
	/**
	 * A format string ending in %1$s. Filling it with a file name such as back_submenu.png gives
	 * that file's path inside the selected skin's directory.
	 */
	private String backgroundPathFormat;
	
	private SettingsStore preferences;
	
	/**
	 * Takes its collaborators through the constructor rather than arguments; a fragment the system
	 * rebuilds after a restart takes them from its activity in onCreate.
	 */
	public SubmenuDialogFragment(Context context, SettingsStore preferences, FragmentManager fragmentManager, int id){
		this.context = context;
		this.preferences = preferences;
		this.fragmentManager = fragmentManager;
		this.menuId = id;
		this.skinName = SettingsStore.getSelectedSkin(context);
		this.backgroundPathFormat = FileUtils.getDir(context, "skins", false, true).getPath() + "/" + skinName + "/%1$s";
	}
	
	/** For the system, which rebuilds a shown submenu after a restart. */
	public SubmenuDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null context means the no-argument constructor ran. The fragment is therefore a system
		// rebuild, and savedInstanceState holds the menuId written by onSaveInstanceState.
		if (context == null) {
			context = getActivity();
			preferences = SettingsStore.forSelectedSkin(context);
			fragmentManager = getFragmentManager();
			menuId = savedInstanceState.getInt("menuId");
			skinName = SettingsStore.getSelectedSkin(context);
			backgroundPathFormat = FileUtils.getDir(context, "skins", false, true).getPath() + "/" + skinName + "/%1$s";
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("menuId", menuId);
	}

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Resources res = getActivity().getResources();
		
		View layout = inflater.inflate(R.layout.empty_popup, null, false);
		layout.setBackgroundColor(Color.TRANSPARENT);
		
		// The URI format is filled with the package name, the selected instance id and the menu
		// id, in that order.
		Uri submenuUri = Uri.parse(String.format(res.getString(R.string.menuitems_submenu_uri), context.getPackageName(), 
				  EventInstance.getSelectedInstanceId(preferences), menuId));
		
		Cursor c = context.getContentResolver().query(submenuUri, res.getStringArray(R.array.menuitems_projection), null, 
				null, res.getString(R.string.menuitems_submenu_sort));

		// With no rows, the popup is returned as inflated, with no background, size or items set.
		if (c.moveToFirst()){
			LinearLayout parentLayout = (LinearLayout) layout.findViewById(R.id.popup_layout_container);
			parentLayout.setBackgroundDrawable(new BitmapDrawable(res, String.format(backgroundPathFormat, "back_submenu.png")));
			
			DisplayMetrics dm = res.getDisplayMetrics();
	        float density = dm.density;
	        // Converts dp to pixels rounded to the nearest whole pixel. At density 1.5, 10dp gives
	        // 10 x 1.5 + 0.5 = 15.5, truncated to 15 px.
	        int padding = (int) (10 * density + 0.5f);
	        int margin = (int) (1 * density + 0.5f);
	        int dividerPadding = (int) (2 * density + 0.5f);
	        int height = (int) (40 * density + 0.5f);
	        // Leaves 75dp of the screen width free. At 720 px wide and density 2, this gives 720 -
	        // 150 = 570 px.
	        int width = dm.widthPixels - (int) (75 * density + 0.5f);
	        int rowCount = c.getCount();
	        // rows plus the dividers between them, plus room for the popup frame
	        int layoutHeight = (rowCount * height + ((rowCount * dividerPadding) - dividerPadding)) + (int) (28 * density + 0.5f);
	        
	        // For 3 rows at density 2, the height is 3 x 80 + (3 x 4 - 4) + 56 = 304 px. The n - 1
	        // dividers in this sum match the ones the loop adds.
	        getDialog().getWindow().setLayout(width, layoutHeight);
	        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			boolean firstPass = true;
			
			do {
				// A divider goes before every row except the first, so n rows get n - 1 dividers.
				if (!firstPass){
					View divider = new View(context);
					divider.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, dividerPadding));
					divider.setBackgroundColor(Color.WHITE);
					
					parentLayout.addView(divider);
				}else {
					firstPass = false;
				}
				
				TextView menuItem = new TextView(context);
				
				menuItem.setText(c.getString(c.getColumnIndex("Name")));
				
				// The stored value must be a color string that Color.parseColor accepts, or the
				// call throws IllegalArgumentException. The default applies only when the key is
				// absent.
				menuItem.setTextColor(Color.parseColor(preferences.getString(
						"SubmenuTextColor", 
						"#FFFF0000")));
				
				menuItem.setTypeface(Typeface.DEFAULT_BOLD);
				menuItem.setGravity(Gravity.CENTER);
				menuItem.setPadding(padding, 0, padding, 0);
				
				// The row's Type and Custom values are carried on the view as tags; the click
				// handler reads back the Custom one.
				menuItem.setTag(R.id.menu_type_tag_key, c.getInt(c.getColumnIndex("Type")));
				menuItem.setTag(R.id.menu_description_tag_key, c.getString(c.getColumnIndex("Custom")));
				
				menuItem.setMaxLines(2);
				menuItem.setEllipsize(TextUtils.TruncateAt.END);
				
				menuItem.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dismiss();
						
						ActionDispatcher.dispatch(getActivity(), context, preferences, fragmentManager, ((TextView) v).getText().toString(),
								(String) v.getTag(R.id.menu_description_tag_key));
					}
				});
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
				params.topMargin = 0;
				params.leftMargin = 0;
				params.rightMargin = 0;
				params.bottomMargin = margin;
				
				parentLayout.addView(menuItem, params);
				
			} while (c.moveToNext());
			
			ImageButton close = (ImageButton) layout.findViewById(R.id.popup_close);
			close.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dismiss();
					
				}
			});
		}
		// Every value used has already been copied into the views above, so the cursor can be
		// closed before the views are shown.
		c.close();
		
		return layout;
	}
}
