/*
 * Shows a cursor-backed list of info rows for one event; a click opens the row's URL or selects
 * the row as another event. onCreateView wraps the base list view in an inflated RelativeLayout.
 * onActivityCreated styles the list, reads the instance id from settings, decides single or dual
 * pane and starts loader 0. The loader queries a URI built from the package name, that instance id
 * and this fragment's event id. onLoadFinished swaps the cursor into the adapter and, in dual
 * pane, shows the selection in the detail frame, while selectedId and selectedChoice survive
 * recreation through the saved-state bundle.
 */
package com.dradetia.hot97summerjam.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.adapters.EventInfoAdapter;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.viewholders.ArticleViewHolder;

public class EventInfoFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

   private EventInfoAdapter adapter;
   /**
    * Read from the Selected_InstanceID setting in onActivityCreated before the loader starts, so
    * onCreateLoader can put it into the query URI; -1 when the setting is absent.
    */
   private long selectedInstanceId;
   /**
    * Id of the event to show in detail, -1 for none; each load with rows replaces it with the
    * first row's _id.
    */
   private long selectedId = -1;
   /**
    * List position of the selection, checked in the list when in dual pane.
    */
   private int selectedChoice = 0;
   /**
    * True only when the activity has a visible detail_fragment view; selectEvent then replaces
    * that fragment instead of starting a new activity.
    */
   private boolean dualPane;

   public EventInfoFragment() {
      this.setLayoutId(R.layout.event_info_fragment);
   }

   /**
    * The id is stored under com.dradetia.id, which getEventId reads back for the loader's URI and
    * for the same-event check in selectEvent.
    */
   public static EventInfoFragment newInstance(long eventId) {
      final EventInfoFragment fragment = new EventInfoFragment();
      Bundle args = new Bundle();
      args.putLong("com.dradetia.id", eventId);
      fragment.setArguments(args);
      return fragment;
   }

   public long getEventId() {
      // Needs an arguments bundle as set by newInstance; gives -1 when no id was stored.
      return getArguments().getLong("com.dradetia.id", -1);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View listView = super.onCreateView(inflater, container, savedInstanceState);

      // The base class's list view becomes a full-size child of this inflated layout, and the
      // wrapper is what the fragment returns.
      final RelativeLayout wrapperView = (RelativeLayout)inflater.inflate(this.getLayoutId(), container, false);
      wrapperView.addView(listView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));;

      return wrapperView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      final Resources resources = this.getResources();

      final ListView listView = this.getListView();
      listView.setDivider(new ColorDrawable(resources.getColor(R.color.event_info_divider)));
      listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.event_info_divider));
      listView.setBackgroundColor(resources.getColor(R.color.event_info_background));
      listView.setSelector(android.R.color.transparent);
      listView.setCacheColorHint(resources.getColor(android.R.color.transparent));
      listView.setClickable(true);
      listView.setFocusable(true);
      listView.setItemsCanFocus(true);
      listView.setFastScrollEnabled(true);
      listView.setOverscrollFooter(null);

      //-- Set Up Everything Else --//
      selectedInstanceId = getSettings().getLong("Selected_InstanceID", -1);
      adapter = createAdapter();
      this.setListAdapter(adapter);
      // The list stays hidden until onLoadFinished delivers a cursor.
      this.setListShown(false);

      final View detailsFrame = getActivity().findViewById(R.id.detail_fragment);
      dualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

      if ( savedInstanceState != null ) {
         selectedChoice = savedInstanceState.getInt("curChoice", 0);
         selectedId = savedInstanceState.getLong("curID", -1);
      }

      // In dual pane a restored selection re-creates the detail fragment right away, before the
      // load finishes.
      if ( dualPane ) {
         getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         if ( selectedId != -1 ) {
            selectEvent(null, selectedId, selectedChoice);
         }
      }

      // Id 0 is the only loader id onLoaderReset acts on.
      getLoaderManager().initLoader(0, null, this);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("curChoice", selectedChoice);
      outState.putLong("curID", selectedId);
   }

   @Override
   public void onListItemClick(ListView list, View view, int clickedChoice, long clickedId) {
      // Each row view must carry an ArticleViewHolder tag; a row with a URL opens it, a row
      // without one and with timestamp 0 is selected as an event, and any other row does nothing.
      final ArticleViewHolder holder = (ArticleViewHolder)view.getTag();

      if (!StringUtils.isEmpty(holder.url)) {
         AppUtils.openUrl(getActivity(), holder.url);
      } else if ( holder.timestamp == 0 ) {
         selectEvent(view, clickedId, clickedChoice);
      }
   }

   private void selectEvent(View v, long id, int position) {
      selectedChoice = position;
      selectedId = id;

      if ( dualPane ) {
         // Checks the row under the single-choice mode set in onActivityCreated.
         getListView().setItemChecked(position, true);

         EventInfoFragment details = (EventInfoFragment) getFragmentManager().findFragmentById(R.id.detail_fragment);
         // A transaction runs only when the frame is empty or shows another event; with event 12
         // shown, clicking 12 again does nothing, while clicking 15 replaces it.
         if ( details == null || details.getEventId() != id) {
            // Make new fragment to show this selection.
            details = EventInfoFragment.newInstance(selectedId);

            // Execute a transaction, replacing any existing fragment
            // with this one inside the frame.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.detail_fragment, details);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
         }
      } else {
         Intent i = new Intent();
         // In single pane the activity is named from the package name plus
         // .activities.EventInfoActivity and gets the id under the same key newInstance uses.
         i.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".activities.EventInfoActivity");
         i.putExtra("com.dradetia.id", selectedId);
         startActivity(i);
      }
   }

   /**
    * Protected so a subclass can supply another adapter; it starts with no cursor until the first
    * load.
    */
   protected EventInfoAdapter createAdapter() {
      return new EventInfoAdapter(getActivity(), null);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
      final Resources resources = getActivity().getResources();
      // The URI format string takes the package name, the instance id and the event id, in that
      // order.
      return new CursorLoader(getActivity(), Uri.parse(String.format(resources.getString(R.string.event_info_uri), getActivity().getPackageName(), selectedInstanceId, getEventId())),
            resources.getStringArray(R.array.event_info_projection), null, null, resources.getString(R.string.event_info_sort));
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // An empty cursor leaves selectedId as it was.
      if ( cursor.moveToFirst() )
         selectedId = cursor.getLong(cursor.getColumnIndex("_id"));

      adapter.swapCursor(cursor);

      // Every load in dual pane re-selects, so the detail frame follows selectedId.
      if ( dualPane )
         selectEvent(null, selectedId, selectedChoice);

      // Show the list now that the data is loaded
      if (isResumed()) {
         setListShown(true);
      } else {
         setListShownNoAnimation(true);
      }
   }

   @Override
   public void onLoaderReset(Loader loader) {
      // Clearing the cursor releases the adapter's hold on the old data.
      if ( loader.getId() == 0 )
         adapter.swapCursor(null);
   }

}
