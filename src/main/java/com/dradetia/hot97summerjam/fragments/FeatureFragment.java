/*
 * Shows one feature image and, when it is clicked, routes to content, a detail screen or another
 * activity according to the feature's parent type and custom value. newInstance packs ids, names
 * and the image path into arguments. onActivityCreated copies them into an EventViewHolder tagged
 * on the root view, loads the image from the cloud directory setting, and installs a click
 * listener that reads that tag back. launchDetail builds an Intent for DataDetailActivity, turning
 * per-list flags into extra SQL projection columns and then choosing the data URI, projections and
 * where clause by detail type.
 */
package com.dradetia.hot97summerjam.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ArrayUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.viewholders.EventViewHolder;

public class FeatureFragment extends BaseFragment {

   private ImageLoader imageLoader;

   public FeatureFragment() {
   }

   /**
    * parentId and parentType select the click target, activityClick is stored as custom, and image
    * is a path under the cloud Images/Large folder.
    */
   public static FeatureFragment newInstance(long id, long parentId, int parentType, String name, String activityClick,
                                             String image)
   {
      final FeatureFragment fragment = new FeatureFragment();
      Bundle args = new Bundle();
      args.putLong("com.dradetia.id", id);
      args.putLong("com.dradetia.parentID", parentId);
      args.putInt("com.dradetia.parentType", parentType);
      args.putString("com.dradetia.name", name);
      args.putString("com.dradetia.custom", activityClick);
      args.putString("com.dradetia.image", image);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The layout id must be set before the next line reads it to inflate.
      this.setLayoutId(R.layout.feature);

      final View rootView = inflater.inflate(this.getLayoutId(), container, false);
      this.setRootView(rootView);

      return rootView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      final EventViewHolder holder = new EventViewHolder();
      // The holder takes the parent's id and type (-1 when missing); its name field holds the
      // custom value and its imageUrl field holds the feature name, later used as the page title.
      holder.id = getArguments().getLong("com.dradetia.parentID", -1);
      holder.type = getArguments().getInt("com.dradetia.parentType", -1);
      holder.name = getArguments().getString("com.dradetia.custom");
      holder.imageUrl = getArguments().getString("com.dradetia.name");

      imageLoader = ImageLoader.getInstance();

      final ImageView img = (ImageView)getView().findViewById(R.id.feature_image);
      final String cd = this.getSettings().getString("CloudDirectory", "");
      final String imagePath = getArguments().getString("com.dradetia.image");

      // The CloudDirectory setting (empty when unset) is prefixed to Images/Large/ and the path; a
      // directory cdn/ and path a.png give cdn/Images/Large/a.png.
      imageLoader.displayImage(cd + "Images/Large/" + imagePath, img);

      getRootView().setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // The tag read here is the holder set on the root view at the end of
            // onActivityCreated.
            EventViewHolder holderLocal = (EventViewHolder)v.getTag();
            // Stays -1 unless custom is a whole number: "4" gives 4, while "abc" or null throw
            // NumberFormatException and leave -1.
            int requestCode = -1;

            try{
               requestCode = Integer.parseInt(holderLocal.name);
            }catch (NumberFormatException  nfe){}

            int pType = -1;
            // Only types 2, 3, 6 and 20 set pType; every other type leaves it -1.
            switch ( holderLocal.type ) {
               case 2:
                  pType = 2;
                  break;
               case 3:
                  pType = 3;
                  break;
               case 6:
                  pType = 6;
                  break;
               case 20:
                  pType = 20;
                  break;
            }

            // Checked first, so a content action wins over any parent type. A null custom is not
            // a content action.
            if ( holderLocal.name != null && holderLocal.name.contains("content:") ) {
               ActionDispatcher.dispatch(getActivity(), getActivity(), getSettings(), getFragmentManager(), holderLocal.imageUrl, holderLocal.name);
            } else if ( holderLocal.type == 80 && requestCode != -1 ) {
               launchDetail(getSettings(), holderLocal.imageUrl, holderLocal.type, holderLocal.id, requestCode);
            } else if ( pType != -1 ) {
               // For types 2, 3, 6 and 20 the list number is the parsed custom, or -1 when it is
               // not numeric.
               launchDetail(getSettings(), holderLocal.imageUrl, holderLocal.type, holderLocal.id, requestCode);
            } else {
               // Any type not matched above, including 80 without a numeric custom, goes to
               // ActivityNavigator with the raw custom value.
               ActivityNavigator.launch(getActivity(), getSettings(), getFragmentManager(), holderLocal.type, holderLocal.id, holderLocal.imageUrl, holderLocal.name);
            }
         }
      });

      //Set Features tag
      getRootView().setTag(holder);

   }

   @Override
   public void onDestroy() {
      // The view tree is recycled and the root reference dropped before the superclass teardown.
      AppUtils.recycleViewTree(getRootView());
      this.setRootView(null);

      if (imageLoader != null) {
         imageLoader = null;
      }

      super.onDestroy();
   }

   /**
    * Returns false without starting anything for a type other than 2, 3, 6, 20 or 80, or for type
    * 80 with listNumber -1; otherwise starts DataDetailActivity and returns true.
    */
   public boolean launchDetail(SettingsStore settings, String title, int detailType, long itemId, int listNumber){
      Intent i = new Intent();
      final Resources resources = getActivity().getResources();
      final String packageName = getActivity().getPackageName();
      final String componentFormat = packageName + ".activities.%1$s";
      // Starts null and each enabled group below is appended with ArrayUtils.concat, so with no
      // flag set it stays null.
      String[] projection = null;

      Boolean userFavoritesEnabled;
      Boolean userNotesEnabled;
      Boolean userCalendarsEnabled;
      Boolean userMapsEnabled;
      Boolean userVotesEnabled;
      Boolean userRatingsEnabled;
      Boolean averageFavoritesEnabled;
      Boolean totalVotesEnabled;
      Boolean averageRatingEnabled;
      // The type and listNumber together are the key for each flag lookup below.
      DataType type = DataType.fromValue(detailType);

      userFavoritesEnabled = SettingsStore.hasFlagForEntry(type, listNumber, RatingFlags.FavoritesEnabled);
      userNotesEnabled = SettingsStore.hasFlagForEntry(type, listNumber, ActionFlags.UseNotes);
      userCalendarsEnabled = SettingsStore.hasFlagForEntry(type, listNumber, CalendarFlags.UseItemInfo);
      userMapsEnabled = SettingsStore.hasFlagForEntry(type, listNumber, ActionFlags.ShowOnMap);
      userRatingsEnabled = SettingsStore.hasFlagForEntry(type, listNumber, RatingFlags.RatingsEnabled);
      userVotesEnabled = SettingsStore.hasFlagForEntry(type, listNumber, RatingFlags.VotesEnabled);
      averageFavoritesEnabled = SettingsStore.hasFlagForEntry(type, listNumber, RatingFlags.TotalFavoritesEnabled);
      totalVotesEnabled = SettingsStore.hasFlagForEntry(type, listNumber, RatingFlags.TotalVotesEnabled);
      averageRatingEnabled = SettingsStore.hasFlagForEntry(type, listNumber, RatingFlags.AvgRatingEnabled);

      //Favorites/Ratings/Votes
      if ( userFavoritesEnabled )
         projection = ArrayUtils.concat(projection, new String[] { "IFNULL(UserData.Favorite > 0, 0) AS Favorite" });
      if ( userNotesEnabled )
         projection = ArrayUtils.concat(projection, new String[] { "Notes.Note AS Notes" });
      if ( userMapsEnabled )
         projection = ArrayUtils.concat(projection, new String[] { "MapAnnotations.Name AS MapLocation", "Maps.FileName AS MapName" });
      if ( userVotesEnabled )
         projection = ArrayUtils.concat(projection, new String[] { "IFNULL(UserData.Vote > 0, 0) AS Vote" });
      if ( userRatingsEnabled )
         projection = ArrayUtils.concat(projection, new String[] { "IFNULL(UserData.Rating, 0) AS Rating" });
      // One shared group of five UserDataTotals columns is added when any of the three total flags
      // is set.
      if ( averageFavoritesEnabled || averageRatingEnabled || totalVotesEnabled )
         projection = ArrayUtils.concat(projection, new String[] {"UserDataTotals.ParentID AS ParentID", "UserDataTotals.ParentType AS ParentType", "UserDataTotals.TotalFavorites AS TotalFavorites",
                 "UserDataTotals.TotalVotes AS TotalVotes", "UserDataTotals.AverageRating AS AverageRating"});

      // Make the intent with details and request code
      switch ( detailType ) {
         // Only events check the calendar flag: it switches both projections and the URI to the
         // item-info variants, and only then are the user columns appended to the list projection
         // as well.
         case 2:
            if ( userCalendarsEnabled ) {
               i.putExtra("com.dradetia.projection", ArrayUtils.concat(resources.getStringArray(R.array.event_w_item_info_projection), projection));
               i.putExtra("com.dradetia.data_list_projection", ArrayUtils.concat(resources.getStringArray(R.array.events_w_item_info_projection), projection));
               i.putExtra("com.dradetia.data_uri", resources.getString(R.string.event_w_item_info_uri));
            } else {
               i.putExtra("com.dradetia.projection", ArrayUtils.concat(resources.getStringArray(R.array.event_projection), projection));
               i.putExtra("com.dradetia.data_list_projection", resources.getStringArray(R.array.events_projection));
               i.putExtra("com.dradetia.data_uri", resources.getString(R.string.event_uri));
            }
            // The where clause is built by appending the numeric id to the table's _id column; the
            // other types do the same on their own tables.
            i.putExtra("com.dradetia.where", "Events._id = " + itemId);
            break;
         case 3:
            i.putExtra("com.dradetia.data_uri", resources.getString(R.string.item_uri));
            i.putExtra("com.dradetia.projection", ArrayUtils.concat(resources.getStringArray(R.array.item_projection), projection));
            i.putExtra("com.dradetia.data_list_projection", resources.getStringArray(R.array.items_projection));
            i.putExtra("com.dradetia.where", "Items._id = " + itemId);
            break;
         case 6:
            i.putExtra("com.dradetia.data_uri", resources.getString(R.string.vendor_uri));
            i.putExtra("com.dradetia.projection", ArrayUtils.concat(resources.getStringArray(R.array.vendor_projection), projection));
            i.putExtra("com.dradetia.data_list_projection", resources.getStringArray(R.array.vendors_projection));
            i.putExtra("com.dradetia.where", "Vendors._id = " + itemId);
            break;
         case 20:
            i.putExtra("com.dradetia.data_uri", resources.getString(R.string.sponsor_uri));
            i.putExtra("com.dradetia.projection", ArrayUtils.concat(resources.getStringArray(R.array.sponsor_projection), projection));
            i.putExtra("com.dradetia.data_list_projection", resources.getStringArray(R.array.sponsors_projection));
            i.putExtra("com.dradetia.where", "Sponsors._id = " + itemId);
            break;
         case 80:
            // -1 here means the custom value was not a number.
            if ( listNumber == -1 ) {
               Log.e("Dispatch", "Unable to launch list detail activity: listNumber not specified correctly");
               return false;
            }
            i.putExtra("com.dradetia.data_uri", resources.getString(R.string.generic_list_item_uri));
            i.putExtra("com.dradetia.projection", ArrayUtils.concat(resources.getStringArray(R.array.generic_list_item_projection), projection));
            i.putExtra("com.dradetia.data_list_projection", resources.getStringArray(R.array.generic_list_projection));
            i.putExtra("com.dradetia.where", "Lists._id = " + itemId);
            break;
         default:
            Log.e("Dispatch", "The list number for this URI is invalid.");
            return false;
      }

      // The remaining extras are shared by every type that got past the switch.
      i.setClassName(packageName, String.format(componentFormat, "DataDetailActivity"));
      i.putExtra("com.dradetia.id", itemId);
      i.putExtra("com.dradetia.detail_type", detailType);
      i.putExtra("com.dradetia.pagetitle", title);
      i.putExtra("com.dradetia.activity_layout", R.layout.data_detail);
      i.putExtra("com.dradetia.detail_fragment_layout", R.layout.data_detail_fragment);

      // NEW_TASK is added to the Intent before getActivity() starts it.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(i);
      return true;

   }

}
