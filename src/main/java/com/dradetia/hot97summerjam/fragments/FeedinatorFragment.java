/*
 * Shows one feed group as a scrolling list of JSON feed entries, with a web detail view, a
 * pull-down refresh header, a new-content bar and a filter bar. setFeedGroup must run before
 * onActivityCreated, because a null feedGroupId skips all view setup. At start the cached JSON
 * file is shown, then loader 1 reads the group's feeds from the database, and onFiltersLoaded
 * turns them into FilterObject rows and starts DownloadTask fetches. DownloadTask reports back
 * through accept and reject, which end a running pull-refresh or reload the selected filter. The
 * touch listener, updatePullDistance, animatePullBack and the download callbacks share the
 * readyToRefresh flag and the two lazily built layout-param objects.
 */
package com.dradetia.hot97summerjam.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.FeedinatorActivity;
import com.dradetia.hot97summerjam.activities.list.DataCallback;
import com.dradetia.hot97summerjam.adapters.JsonFeedAdapter;
import com.dradetia.hot97summerjam.models.FilterSettings;
import com.dradetia.hot97summerjam.tasks.DownloadTask;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.FilterBarView;
import com.dradetia.hot97summerjam.views.NewContentBarView;
import com.dradetia.hot97summerjam.views.RefreshPullDownView;
import com.dradetia.hot97summerjam.views.SeedWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Acts as loader callback for the feed cursor, click listener for list rows, DataCallback target
 * for DownloadTask results, and listener for the filter bar and the new-content bar.
 */
public class FeedinatorFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, DataCallback,
		FilterBarView.FilterBarListener, NewContentBarView.NewContentListener {
	
	public interface OnDataListFragmentListener {
		void filterReset();
		void filterOpen();
		FilterSettings getCurrentFilterSettingObject();
	}
	
	protected long initialPosition = 0;
	/**
	 * 0 means filters are kept by database id and the group's feed.json is listed; any other value
	 * lists feed_list.json, which is built from filterObjects and indexed by list position.
	 */
	private int feedType;
	private String feedGroupId;
	private int clientEventId;
	private long selectedInstanceId;
	private String groupName;
	/**
	 * Static, so the value is shared by every instance of this fragment; while it is true, the
	 * pull-down gesture works only when feedType is 0.
	 */
	private static Boolean detailShown;
	private ListView listView;

	private TextView refreshText;
	private ProgressBar refreshProgress;
	private ImageView refreshArrow;
	private FrameLayout.LayoutParams refreshLayoutParams;
	private FrameLayout.LayoutParams listLayoutParams;
	private RefreshPullDownView refreshView;
	private NewContentBarView newContentBar;
	
	private float touchStartY;
	/**
	 * Set by updatePullDistance once the list has been pulled past the upper threshold, and
	 * cleared by the pull-back and download callbacks when a refresh ends.
	 */
	private Boolean readyToRefresh;
	
	private JsonFeedAdapter feedAdapter;
	private SeedWebView webView;
	
	private FrameLayout filterContainer;
	private FilterBarView filterBar;
	
	/**
	 * -1 selects the group-level feed (the synthetic "All" row of the loader query); otherwise it
	 * is a key of filterObjectsById when feedType is 0, and an index into filterObjects for other
	 * feed types.
	 */
	private long selectedFeedId = -1;
	
	private String emptyMessage;
	
	/**
	 * A String.format pattern whose %1$s takes a file name inside the current skin folder.
	 */
	private String skinPathPattern;

	/**
	 * One feed row from the loader; Jackson writes these through the annotated getters into
	 * feed_list.json, so list rows expose the same FeedID, Title and ActionType keys that
	 * onItemClick reads from feed entries. -101 marks a row that selects a feed inside this
	 * fragment.
	 */
	private class FilterObject {
		int id;
		int feedinatorGroupID;
		String name;
		String description;
		String url = "";
		String profileImageUrl = "";
		int displayFormat = -101;
		int actionType = -101;
		long creationDate = 0;
		int scrollPosition;

		@JsonProperty("FeedID")
		public int getId() {
			return id;
		}

		@JsonProperty("FeedGroupID")
		public int getFeedinatorGroupID() {
			return feedinatorGroupID;
		}

		@JsonProperty("Title")
		public String getName() {
			return name;
		}

		@JsonProperty("Content")
		public String getDescription() {
			return description;
		}

		/**
		 * Writes profileImageUrl, which stays empty in this class; the url field is not part of
		 * the JSON output.
		 */
		@JsonProperty("ProfileImageURL")
		public String getUrl() {
			return profileImageUrl;
		}

		@JsonProperty("DisplayFormat")
		public int getDisplayFormat() {
			return displayFormat;
		}

		@JsonProperty("ActionType")
		public int getActionType() {
			return actionType;
		}

		/**
		 * Fixed false for every written row, as is ShowPostDate below.
		 */
		@JsonProperty("ShowImage")
		public Boolean getShowImage() {
			return false;
		}

		@JsonProperty("ShowPostDate")
		public Boolean ShowPostDate() {
			return false;
		}

		/**
		 * Nothing in this class sets creationDate, so it is written as 0.
		 */
		@JsonProperty("CreationDate")
		public long getCreationDate() {
			return this.creationDate;
		}
	}

	/**
	 * Filled only when feedType is 0; it includes the -1 "All" row, and each entry also keeps the
	 * scroll position last seen for that feed.
	 */
	private Map<Long, FilterObject> filterObjectsById = new HashMap<Long, FilterObject>();
	/**
	 * Filled only for other feed types; the -1 row is left out, so an entry's index equals its row
	 * position in feed_list.json and therefore the position passed to onItemClick.
	 */
	private List<FilterObject> filterObjects = new ArrayList<FilterObject>();

	/**
	 * The base list fragment inflates this layout; onCreateView wraps its result.
	 */
	public FeedinatorFragment() {
        setLayoutId(R.layout.feedinator_fragment);
	}

	/**
	 * Builds the empty-text keys from groupName, which is fixed to "News" here, giving e.g.
	 * "NoRecordsNewsFeed" and "NoRecordsNewsFeedSearch".
	 */
	public void setFeedGroup(int frontPage, String groupId) {
		feedType = frontPage;
		feedGroupId = groupId;
		groupName = "News";
		String[] keys = new String[] {
				String.format("NoRecords%1$sFeed", groupName),
				String.format("NoRecords%1$sFeedSearch", groupName) };
		emptyMessage = (String) SettingsStore.querySettings(keys).get("News");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class's list view is placed at child index 1 of this fragment's layout, below
		// the filter container, so the filter bar stays above the list.
		View superView = super.onCreateView(inflater, container, savedInstanceState);
		
		RelativeLayout layout = (RelativeLayout) inflater.inflate(getLayoutId(), container, false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.list_filter_info_container);
		
		layout.addView(superView, 1, params);
		
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Produces a pattern such as "<skins dir>/<skin name>/%1$s".
		StringBuilder buffer = new StringBuilder(
				FileUtils.getDir(getActivity(), "skins", false, true).getPath()); 
				
		buffer.append("/");
		buffer.append(getSkinName());
		buffer.append("/%1$s");
		skinPathPattern = buffer.toString();

		new BitmapDrawable(getActivity().getResources(), String.format(buffer.toString(), "back_filter.png"));			
		
		// Without a feed group none of the views, the adapter or the loader are set up.
		if (feedGroupId != null) {
			clientEventId = getSettings().getInt("ClientEventID", 0);
			selectedInstanceId = getSettings().getLong("Selected_InstanceID",
					-1);
			// Starts in the "detail shown" state, so only feedType 0 allows pull-to-refresh until
			// a feed row is opened.
			detailShown = true;
			configureListView();
			setupAdapter();

			// setListShown gets whether a cached file existed, so the progress view stays up until
			// data is there.
			if (feedType == 0) {
				setListShown(loadCachedFeed("Feedinator/" + feedGroupId + "/", "feed.json"));
			} else {
				setListShown(loadCachedFeed("Feedinator/" + feedGroupId + "/", "feed_list.json"));
			}

			// Loader id 1 is the only id that onCreateLoader and onFiltersLoaded handle.
			getLoaderManager().initLoader(1, null, this);

			// Configure New Content Bar
			FrameLayout layout = (FrameLayout) getView().findViewById(
					R.id.new_content_notification_container);
			newContentBar = (NewContentBarView) View.inflate(getActivity(),
					R.layout.new_content_bar, null);
			newContentBar.bindContent(this, getSettings(), groupName, getSkinName());
			layout.addView(newContentBar);

			// Configure Refresh Container
			refreshView = (RefreshPullDownView) View.inflate(getActivity(),
					R.layout.refresh_pull_down, null);
			refreshArrow = (ImageView) refreshView
					.findViewById(R.id.refresh_arrow);
			refreshText = (TextView) refreshView
					.findViewById(R.id.refresh_text_view);
			refreshProgress = (ProgressBar) refreshView
					.findViewById(R.id.refresh_progress);

			((FrameLayout) getView().findViewById(R.id.refresh_container))
					.addView(refreshView);
			// Hidden until a touch starts a pull at the top of the list.
			refreshView.setVisibility(View.INVISIBLE);
			readyToRefresh = false;

			// Get pointer to WebView and configure it
			webView = (SeedWebView) getView().findViewById(R.id.detail_web);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(false);

			
			// CREATE THE FILTER CONTAINER & FILTER BAR
			filterContainer = (FrameLayout) getView().findViewById(R.id.list_filter_info_container);
			filterBar = (FilterBarView) View.inflate(getActivity(), R.layout.filter_bar, null);
			filterContainer.addView(filterBar);
			
			// CONFIGURE THE FILTER CONTAINER & FILTER SETTINGS
			Boolean isEphemeral = (((FeedinatorActivity) getActivity()).getCurrentFilterSettingObject() != null)
					? ((FeedinatorActivity) getActivity()).getCurrentFilterSettingObject().isEphemeral() : false;
					
			filterBar.setUp(this, getSettings(), groupName, getSkinName(), isEphemeral);
		}
	}

	// ListView Configuration
	private void configureListView() {
		
		Resources r = getResources();
		
		listView = (ListView) getListView();
		listView.setDividerHeight(r
				.getDimensionPixelSize(R.dimen.feed_list_divider));
		listView.setSelector(android.R.color.transparent);
		listView.setCacheColorHint(r.getColor(android.R.color.transparent));
		listView.setClickable(true);
		listView.setFocusable(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		listView.setOnTouchListener(touchListener);
		listView.setOnItemClickListener(this);
		listView.setOverscrollFooter(null);
		setEmptyText(emptyMessage);
		
		TextView emptyView = (TextView) listView.getEmptyView();

		emptyView.setTextAppearance(getActivity(), R.style.feeds_empty_text);
		emptyView.setTextColor(ColorUtils.parseHexColor(
				getSettings().getString("TextColor", "FF40FF00")));
		
		emptyView.setBackgroundResource(android.R.color.transparent);
		emptyView.setPadding(25, 25, 25, 25);
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}

	/**
	 * The adapter lists the JSON file later passed to setFile by loadCachedFeed or
	 * onFiltersLoaded.
	 */
	private void setupAdapter() {
		
		feedAdapter = new JsonFeedAdapter(getActivity(),
				getSettings(),
				getSkinName(),
				ColorUtils.parseHexColor(getSettings().getString(
						"CellForegroundColor", "00000000")),
                ColorUtils.parseHexColorWithAlpha("#26000000"));
		setListAdapter(feedAdapter);
	}

	/**
	 * Moves the list and refresh header so the list's top margin ends at targetPosition pixels.
	 * When a refresh was armed it shows the spinner and starts a download through selectFilter,
	 * and the header stays at the 60dp target until accept or reject calls this again with 0. The
	 * translation is the current top minus the target, e.g. top 150 and target 60 move the views
	 * up by 90 pixels.
	 */
	private void animatePullBack(final int targetPosition) {

		Interpolator interp = new AccelerateDecelerateInterpolator();

		if (readyToRefresh) {
			hideNewContentBar();
			refreshArrow.setVisibility(View.INVISIBLE);
			refreshProgress.setVisibility(View.VISIBLE);
			refreshText.setText("Refreshing...");
			selectFilter(selectedFeedId, true);

		} else {
			// Reset the arrow rotation
			Matrix arrowAnimMatrix = new Matrix();
			arrowAnimMatrix.postRotate(0, refreshArrow.getDrawable().getBounds().width()/2, refreshArrow.getDrawable().getBounds().height()/2);
			refreshArrow.setImageMatrix(arrowAnimMatrix);
		}
		
		// CREATE LIST REPOSITION ANIMATION
		TranslateAnimation listAnim = new TranslateAnimation(0, 0, 0, -(listView.getTop() - targetPosition));
		listAnim.setDuration(350);
		listAnim.setInterpolator(interp);
		listAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// A view animation only moves the drawing, so after clearing it the margins are
				// set to the target to keep the list where the animation left it.
				listView.clearAnimation();
				listLayoutParams
						.setMargins(0, targetPosition, listView.getRight(),
								listView.getBottom());
				listView.setLayoutParams(listLayoutParams);
				
				// The refresh text and arrow go back to their idle state only when no refresh is
				// running, so a refresh keeps its spinner visible.
				if (!readyToRefresh) {
					 refreshArrow.setVisibility(View.VISIBLE);
					 refreshProgress.setVisibility(View.INVISIBLE);
					 refreshText.setText("Pull To Refresh...");
				}
			}
		});

		// CREATE ARROW REPOSITION ANIMATION
		TranslateAnimation arrowAnim = new TranslateAnimation(0, 0, 0, -(listView.getTop() - targetPosition));
		arrowAnim.setDuration(350);
		arrowAnim.setInterpolator(interp);
		arrowAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				refreshView.clearAnimation();
				// A top margin of -(height - target) puts the header's bottom edge exactly on the
				// list's new top.
				refreshLayoutParams
						.setMargins(0, -(refreshView.getHeight() - targetPosition),
								refreshView.getRight(), targetPosition);
				refreshView.setLayoutParams(refreshLayoutParams);
			}
		});

		listView.startAnimation(listAnim);
		refreshView.startAnimation(arrowAnim);
	}

	/**
	 * yDist is touchStartY minus the current y, so pulling down makes it negative and raises
	 * listTop. The damped top is listTop^0.85, e.g. listTop 200 gives about 90 pixels; a listTop
	 * of 0 makes 0 times infinity, and a negative one makes a NaN power, both of which the NaN
	 * check below turns into 0.
	 */
	private void updatePullDistance(int yDist) {
		Matrix arrowAnimMatrix = new Matrix();

		// The thresholds below use the list's top before this move.
		double originalListHeight = listView.getTop();
		double listTop = listView.getTop() - yDist;

		// Dampen the pull distance: x * x^(-.15)
		double newListTop = listTop * (Math.pow(listTop, -.15));

		// Negative distances give NaN; clamp them to zero
		if (Double.isNaN(newListTop))
			newListTop = 0;

		// Move the List View
		listLayoutParams.setMargins(0, (int) newListTop, listView.getRight(),
				listView.getBottom());
		listView.setLayoutParams(listLayoutParams);

		// Move the refresh View
		refreshLayoutParams
				.setMargins(0, (int) (-refreshView.getHeight() + newListTop),
						refreshView.getRight(),
						(int) (-refreshView.getHeight() + (2 * newListTop)));
		refreshView.setLayoutParams(refreshLayoutParams);

		// Rotate the arrow
		int pivotX = refreshArrow.getDrawable().getBounds().width() / 2;
		int pivotY = refreshArrow.getDrawable().getBounds().height() / 2;
		// Between 42dp and 90dp the arrow turns in proportion, up to -180 degrees; e.g. at 66dp
		// the turn is (66-42)/(90-42)*180 = 90 degrees, negated. Both bounds go through dpToPx, so
		// the ratio is the same in pixels.
		if (originalListHeight > AppUtils.dpToPx(42, getActivity())
				&& originalListHeight <= AppUtils.dpToPx(60 + 30, getActivity())) {
			readyToRefresh = false;
			refreshText.setText("Pull To Refresh...");
			double degreesPerDp = 180.0
					/ (AppUtils.dpToPx(60 + 30, getActivity()) - AppUtils.dpToPx(42, getActivity()));
			double degreesToRotate = -((originalListHeight - AppUtils.dpToPx(42, getActivity())) * degreesPerDp);
			arrowAnimMatrix.postRotate((float) degreesToRotate, pivotX, pivotY);
			refreshArrow.setImageMatrix(arrowAnimMatrix);
		} else if (originalListHeight <= AppUtils.dpToPx(42, getActivity())) {
			readyToRefresh = false;
			refreshText.setText("Pull To Refresh...");
			arrowAnimMatrix.postRotate(0, pivotX, pivotY);
			refreshArrow.setImageMatrix(arrowAnimMatrix);
		} else {
			readyToRefresh = true;
			refreshText.setText("Release To Refresh...");
			arrowAnimMatrix.postRotate(180, pivotX, pivotY);
			refreshArrow.setImageMatrix(arrowAnimMatrix);
		}
	}

	/*
	 * TOUCH LISTENER TO CATCH PULL DOWN EVENTS
	 */

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			boolean goodToMove = false;
			int yDistance;
			int lowerBounds = 0;

			// Checks if the list is scrolled to the top
			if (listView.getChildCount() > 0
					&& listView.getFirstVisiblePosition() == 0
					&& listView.getChildAt(0).getTop() == 0) {
				goodToMove = true;

			}

			if (goodToMove && (!getDetailShown() || feedType == 0)
					&& (Build.VERSION.SDK_INT >= 11)) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					// The layout params are built once, from the view sizes at the first touch,
					// and then reused by the pull and pull-back code.
					if (listLayoutParams == null)
						listLayoutParams = new FrameLayout.LayoutParams(
								listView.getWidth(), listView.getHeight());
					if (refreshLayoutParams == null)
						refreshLayoutParams = new FrameLayout.LayoutParams(
								refreshView.getWidth(), refreshView.getHeight());

					refreshLayoutParams.setMargins(0,
							-(refreshView.getHeight()), refreshView.getRight(),
							0);
					refreshView.setLayoutParams(refreshLayoutParams);
					refreshView.setVisibility(View.VISIBLE);
					refreshView.invalidate();
					touchStartY = event.getY();
				} else if (action == MotionEvent.ACTION_UP) {
					if (readyToRefresh) {
						animatePullBack(AppUtils.dpToPx(60, getActivity()));
					} else {
						animatePullBack(lowerBounds);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					if (readyToRefresh) {
						animatePullBack(AppUtils.dpToPx(60, getActivity()));
					} else {
						animatePullBack(lowerBounds);
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					yDistance = (int) (touchStartY - event.getY());
					// A move that would push the list above its resting top ends the pull instead
					// of moving it.
					if (listView.getTop() - yDistance < 0) {
						if (readyToRefresh) {
							animatePullBack(AppUtils.dpToPx(60, getActivity()));
						} else {
							animatePullBack(lowerBounds);
						}							
					} else {
						updatePullDistance(yDistance);
						return true;
					}
				}
			}
			return false;
		}
	};

	/*
	 * NEW CONTENT BAR NOTIFICATION
	 */

	private void hideNewContentBar() {
		newContentBar.setVisibility(View.GONE);
	}

	public void showNewContentBar() {
		newContentBar.setVisibility(View.VISIBLE);
	}

	/*
	 * FILTER METHODS
	 */

	public void selectFilter(long filterId, Boolean shouldRefresh) {
		FilterObject fo = null;
		hideNewContentBar();

		if (feedType == 0) {
			fo = filterObjectsById.get(filterId);
		} else {
			selectedFeedId = filterId;
			fo = filterObjects.get((int) filterId);
		}
		// With no stored row for this id, the defaults stand for the group-level feed.
		if (fo == null)
			fo = new FilterObject();
		loadWebUrl(fo.url);

		// -1 is the group-level feed, which is cached under the group folder rather than a
		// per-feed folder.
		if (filterId != -1) {
			// Cached content is shown at once when it exists; when a refresh is asked for, the
			// download below then refreshes it in the background.
			if (loadCachedFeed("Feedinator/" + feedGroupId + "/" + fo.id + "/", "feed.json")) {
				setListShown(true);
			} else {
				setListShown(false);
			}
			if (shouldRefresh)
				fetchFeedData("Feedinator/" + feedGroupId + "/" + fo.id + "/", "feed.json", this, filterId, true);

		} else {
			if (loadCachedFeed("Feedinator/" + feedGroupId + "/", "feed.json")) {
				setListShown(true);
			} else {
				setListShown(false);
			}
			if (shouldRefresh)
				fetchFeedData("Feedinator/" + feedGroupId + "/", "feed.json", this, filterId, true);
		}

		restoreScrollPosition(fo.scrollPosition, filterId);

		if (isAdded()) {
			// Action types other than those listed keep the previous empty message.
			switch (fo.actionType) {
			case -101:
				emptyMessage = SettingsStore.lookupSetting("NoRecordsNewsFeed");
				break;
			case 1:
				emptyMessage = SettingsStore.lookupSetting("NoRecordsVideoFeed");
				break;
			case 2:
				emptyMessage = SettingsStore.lookupSetting("NoRecordsPhotoFeed");
				break;
			case 3:
				emptyMessage = SettingsStore.lookupSetting("NoRecordsSocialFeed");
				break;
			case 4:
				emptyMessage = SettingsStore.lookupSetting("NoRecordsSocialFeed");
				break;
			}
			setEmptyText(emptyMessage);
		}
	}

	public Boolean getDetailShown() {
		return detailShown;
	}

	/**
	 * Only the id of the first selected category is used to choose a feed.
	 */
	public void applyFilterSetting(FilterSettings settings) {

		if (settings.allCategories) {
			selectFilter(-1, true);
		} else {
			selectFilter(settings.categories.iterator().next().id, true);
		}

		if (settings.isFiltered()) 
			filterBar.showText(settings.toString());
		else
			filterBar.clearText();
	}

	/**
	 * Only feedType 1 reloads feed_list.json here; other types keep the list as it is.
	 */
	public void showFeedList() {

	    detailShown = true;
		webView.setVisibility(View.GONE);

		if (feedType == 1) {
			setListShown(loadCachedFeed("Feedinator/" + feedGroupId + "/", "feed_list.json"));
		}
	}

	/**
	 * Only feedType 0 keeps scroll positions: the position of the feed being left is saved in its
	 * FilterObject before jumping to the saved position of the new feed, and choosing the same
	 * feed again scrolls to the top.
	 */
	private void restoreScrollPosition(int scrollPosition, long filterId) {
		if (feedType == 0) {
			if (this.selectedFeedId != filterId) {
				filterObjectsById.get(selectedFeedId).scrollPosition = getListView().getFirstVisiblePosition();
				getListView().setSelection(scrollPosition);
				this.selectedFeedId = filterId;
			} else {
				listView.smoothScrollToPosition(0);
			}
		}
	}

	/**
	 * Looks under the versioned "feeds" folder for the current ClientEventID, e.g. path
	 * "Feedinator/12/" and file "feed.json"; returns false and leaves the adapter as it is when
	 * the file is missing.
	 */
	private Boolean loadCachedFeed(String path, String file) {
		
		File verFile = FileUtils.getVersionedDir(EventApplication.getInstance(),
				getSettings().getInt("ClientEventID", 0), "feeds", path, true, true);
		File currentFile = new File(verFile, file);

		if (currentFile.exists()) {
			feedAdapter.setFile(currentFile);
			feedAdapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/*
	 * CALLBACK METHODS FOR THE DOWNLOAD TASK
	 */

	public <T> void fetchFeedData(T path, T data, DataCallback delegate,
			Long dataIndex, boolean downloadIfNew) {
		String lastUpdate = "";
		if (downloadIfNew) {
			lastUpdate = getSettings().getString(
					clientEventId + feedGroupId + dataIndex
							+ "FeedinatorLastUpdate", "");
		}
		new DownloadTask(delegate)
				.execute(
						getSettings().getString("CloudDirectory", "") + "Feeds/"
								+ (String) path + (String) data, dataIndex, lastUpdate, clientEventId);
	}

	/**
	 * Called with the download status; a missing connection shows a dialog, and in every case an
	 * armed refresh is ended and the list is shown.
	 */
	@Override
	public <T> void accept(T code) {

		// If you can't connect, notify the user
		if (code == DownloadTask.DownloadStatus.NoDataConnection) {
			AppUtils.showNoNetworkDialog(getActivity());
		}

		if (readyToRefresh) {
			readyToRefresh = false;
			animatePullBack(0);
		}
		setListShown(true);
	}

	/**
	 * entry.length works as the data index passed to fetchFeedData and entry.url as the new
	 * last-update value, stored under the same key layout that fetchFeedData reads, except for
	 * index 1001.
	 */
	@Override
	public <T> void reject(T data) {
		DataCallback.FileEntry entry = (DataCallback.FileEntry) data;

		if (entry.length != 1001) {
			getSettings().edit().putString(
					clientEventId + feedGroupId + entry.length
							+ "FeedinatorLastUpdate", entry.url).commit();

		}

		// For the selected feed, an ongoing pull-refresh or an empty or hidden list is reloaded
		// from the new cache without a further download; a populated list instead gets the
		// new-content bar, so the user's place is not replaced.
		if (entry.length == this.selectedFeedId) {
			if (readyToRefresh) {
				readyToRefresh = false;
				animatePullBack(0);
				selectFilter(selectedFeedId, false);

			} else if (listView.isShown()) {
				// listView is shown, but is there any data?
				if (feedAdapter.isEmpty() || listView.getChildCount() == 0) {
					selectFilter(selectedFeedId, false);
				} else {
					// listView both exists and is populated with content, show
					// newContentBar
					showNewContentBar();
				}
			} else {
				// listView is not shown, show it.
				selectFilter(selectedFeedId, false);
			}

		} else {
			// Index 1001 opens the detail of the first entry now in the adapter.
			if (entry.length == 1001) {
				JsonNode node = feedAdapter.getNode(0);
				if (node != null) {
					String title = node.get("Title").getValueAsText();
					openFeedDetail(node.get("FeedID").getValueAsText(), title);
				}
			}
		}
	}

	/**
	 * Unions a synthetic "All" row (_id -1, ActionType -101) with the group's feeds, so the cursor
	 * holds at least that row. UNION needs the table's columns to match the eleven listed ones in
	 * number. The group id is quoted with sqlEscapeString.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Load the list of feeds of this group
		Loader<Cursor> loader = null;
		Resources r = getActivity().getResources();

		switch (id) {
		case 1:
			String query = "SELECT -1 AS _id, 1 AS InstanceID, -1 AS FeedinatorGroupID, "
					+ "'   All' AS Name, '' AS Description, '' AS URL, -101 AS ActionType, "
					+ "0 AS ApiType, 0 AS DisplayFormat, 0 AS ShowImage, 0 AS ShowPostData "
					+ "UNION SELECT * FROM FeedinatorFeeds WHERE FeedinatorFeeds.FeedinatorGroupId = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(feedGroupId));
			loader = new CursorLoader(
					getActivity(),
					Uri.parse(String.format(r.getString(R.string.sql_uri),
							getActivity().getPackageName())),
					r.getStringArray(R.array.feedinator_projection), query,
					null, null);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		onFiltersLoaded(loader, data);
	}

	/**
	 * Does nothing unless the cursor holds at least one real feed besides the "All" row.
	 */
	public void onFiltersLoaded(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 1:
			if (data != null && data.moveToFirst()
					&& data.getCount() > 1) {
				int recordSize = data.getCount();

				if (feedType == 0) {
					do {
						FilterObject fo = new FilterObject();
						fo.id = data.getInt(data.getColumnIndex("_id"));
						fo.feedinatorGroupID = data.getInt(data
								.getColumnIndex("FeedinatorGroupID"));
						fo.name = data.getString(data.getColumnIndex("Name"));
						fo.description = data.getString(data
								.getColumnIndex("Description"));
						fo.url = data.getString(data.getColumnIndex("URL"));
						fo.scrollPosition = 0;

						// A count of 2 means a single real feed, whose URL is opened in the web
						// view straight away.
						if (recordSize == 2) {
							if (fo.id != -1)
								loadWebUrl(fo.url);
						}

						filterObjectsById.put((long) fo.id, fo);
					} while (data.moveToNext());
					// The group's feed is fetched once its feeds are known, as its result selects one of them.
					this.fetchFeedData("Feedinator/" + feedGroupId + "/" , "feed.json", this, selectedFeedId, true);
				} else {

					// With one real feed the cached list is shown before the rows are rebuilt and
					// written again.
					Boolean hadOneResult = recordSize == 2;
					if (hadOneResult)
						setListShown(loadCachedFeed("Feedinator/" + feedGroupId + "/", "feed_list.json"));

					do {
						FilterObject fo = new FilterObject();

						// The "All" row is skipped, so list positions match filterObjects indexes.
						if (data.getInt(data.getColumnIndex("_id")) != -1) {
							fo.id = data.getInt(data.getColumnIndex("_id"));
							fo.feedinatorGroupID = data.getInt(data
									.getColumnIndex("FeedinatorGroupID"));
							fo.name = data.getString(data
									.getColumnIndex("Name"));
							fo.description = data.getString(data
									.getColumnIndex("Description"));
							fo.url = data.getString(data.getColumnIndex("URL"));

							// Feeds that are not ActionType 2 are prefetched with no callback and
							// keep the -101 action, so clicking them in the list opens them in
							// this fragment; ActionType 2 rows keep 2 and open the feed detail
							// instead.
							if (data.getInt(data.getColumnIndex("ActionType")) != 2) {
								this.fetchFeedData("Feedinator/" + feedGroupId + "/"
										+ fo.id + "/", "feed.json", null,
										null, false);
							} else {
								fo.actionType = data.getInt(data
										.getColumnIndex("ActionType"));
							}
							filterObjects.add(fo);
						}
					} while (data.moveToNext());

					File verDir = FileUtils.getVersionedDir(EventApplication.getInstance(), clientEventId,
							"feeds", "Feedinator/" + feedGroupId, true, false);
					File feedinatorFile = new File(verDir, "feed_list.json");
					ObjectMapper om = new ObjectMapper();

					try {
						// The list is rewritten as JSON and handed to the adapter; on any error
						// the stack trace is printed and the list state is left unchanged.
						om.writeValue(feedinatorFile, filterObjects);
						feedAdapter.setFile(feedinatorFile);
						feedAdapter.notifyDataSetChanged();
						setListShown(true);
					} catch (JsonGenerationException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/*
	 * LISTVIEW ACTION LISTENERS
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks only act when the list is at rest (top 0), not during a pull. Action 2 opens the
		// feed detail, -101 selects the feed at this position, 1 plays the first LinkList URL as
		// video/mp4, 4 opens the first LinkList URL, and 3 starts StoryDetailActivity with the
		// entry's JSON; other action types are ignored.
		JsonNode node = feedAdapter.getNode(position);
		
		if (null != node) {
			if (listView.getTop() == 0) {
				int actionType = node.get("ActionType").getValueAsInt();
				String title = node.get("Title").getValueAsText();

				switch (actionType) {

					case 2:
						openFeedDetail(node.get("FeedID").getValueAsText(), title);
						break;

					case -101:
						Log.v("TEST", "Item Clicked " + position + "     action " + actionType + "  Show group feed");
						selectFilter(position, false);
						detailShown = false;
						break;

					case 1:
						String videoUrl = "";
						// An empty LinkList leaves the URL empty, and nothing is opened.
						if (node.get("LinkList").size() > 0)
							videoUrl = node.get("LinkList").get(0).getTextValue();
						
						if (videoUrl.length() > 0) {
							Intent videoIntent = new Intent(Intent.ACTION_VIEW);
							videoIntent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
							startActivity(videoIntent);
						}						 
						break;

					case 4:
						String socialPhotoUrl = "";
						if (node.get("LinkList").size() > 0)
							socialPhotoUrl = node.get("LinkList").get(0).getTextValue();
						
						if (0 < socialPhotoUrl.length()) {
							AppUtils.openUrl(getActivity(), socialPhotoUrl);
						}
						break;

					case 3:
						Intent intent = new Intent();
						intent.setClassName(getActivity().getPackageName(), 
								String.format(getActivityPathTemplate(), 
										"StoryDetailActivity"));
						intent.putExtra("com.dradetia.json_object", node.toString());
						startActivity(intent);
						break;
				}
			}
		}
	}

	private boolean loadWebUrl(String aUrl) {
		boolean hasURL = true;
		String url = aUrl;

		if (url.length() > 0) {
			detailShown = true;
			webView.setVisibility(View.VISIBLE);

			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;

			webView.loadUrl(url);
		} else {
			webView.setVisibility(View.GONE);
			hasURL = false;
		}

		return hasURL;

	}

	/**
	 * Points at the feed's cached feed.json under its own FeedID folder and hands that path and
	 * the title to ActivityNavigator.
	 */
	private void openFeedDetail(String feedID, String title) {
		File verFile = FileUtils.getVersionedDir(EventApplication
				.getInstance(), clientEventId, "feeds", "Feedinator/" + feedGroupId + "/"
				+ feedID + "/", true, true);
		File feed = new File(verFile, "feed.json");

		ActivityNavigator.launch(
				getActivity(),
				getSettings(),
				getFragmentManager(),
				1001,
				-1,
				title,
				feed.getPath());
	}

	/**
	 * Resets the activity's filter, clears the bar text and goes back to the group feed from
	 * cache, without downloading.
	 */
	@Override
	public void onClearClicked() {
		((FeedinatorActivity) getActivity()).filterReset();
		filterBar.clearText();
		selectFilter(-1, false);
	}

	/**
	 * After scrolling to the top, a one-time scroll listener reloads the selected feed once the
	 * first row reaches the top, then removes itself so later scrolls do not reload.
	 */
	@Override
	public void onNewContentClicked() {

		listView.smoothScrollToPosition(0);
		hideNewContentBar();

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						boolean atTop = listView.getFirstVisiblePosition() == 0
								&& listView.getChildAt(0).getTop() == 0;

						if (atTop == true) {
							selectFilter(selectedFeedId, false);
							listView.setOnScrollListener(null);
						}
					}
				});
	}

	/**
	 * Opening the filter UI is left to the host activity.
	 */
	@Override
	public void onTextClicked() {
		((FeedinatorActivity) getActivity()).filterOpen();
	}
}
