/*
 * Shows one feed in an expandable list, with an optional skin logo header, a bar announcing new
 * content, and pull-to-refresh. onActivityCreated builds the views and the adapter, loads
 * "<feedId>.json" from the cache into the adapter, then starts a download. The download reports
 * through accept or reject. reject stores the FileEntry url as the feed's last-update stamp, then
 * either reloads the list or shows the new-content bar. The touch listener calls adjustPull while
 * the list is dragged down from its top and animatePull when it is released. These steps share
 * readyToRefresh and the layout params that the first qualifying touch creates. setFeedId must be
 * called before onActivityCreated, since the cache file name and the download URL are both built
 * from feedId.
 */
package com.dradetia.hot97summerjam.fragments;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DataCallback;
import com.dradetia.hot97summerjam.adapters.TimelineExpandableAdapter;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.drawables.LogoImageView;
import com.dradetia.hot97summerjam.tasks.DownloadTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.NewContentBarView;
import com.dradetia.hot97summerjam.views.RefreshPullDownView;
import com.dradetia.hot97summerjam.views.SeedWebView;
import com.dradetia.hot97summerjam.views.TimelineCell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class TimelineFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DataCallback, NewContentBarView.NewContentListener, TimelineCell.TimelineListener {

    //data
    private TimelineExpandableAdapter adapter;
    /**
     * Names the feed file "<feedId>.json" in both the cache and the download URL; it stays 0
     * unless setFeedId is called first.
     */
    private long feedId;
    private String emptyText;
    /**
     * Filled from the "ClientEventID" setting in onActivityCreated, before any fetch, because
     * fetchFeed builds its settings key from it and passes it to DownloadTask.
     */
    private int clientEventId;

    //views
    private ExpandableListView listView;
    protected long lastLoadTime = 0;
    /**
     * Created on the first qualifying touch; adjustPull and the end of animatePull write margins
     * into it, so a pull must start before either of them runs.
     */
    private FrameLayout.LayoutParams listLayoutParams;
    private RefreshPullDownView refreshView;
    private ProgressBar refreshProgress;
    /**
     * Created together with listLayoutParams and used only by the pull code.
     */
    private FrameLayout.LayoutParams refreshLayoutParams;
    private ImageView refreshArrow;
    private TextView refreshText;

    FrameLayout newContentContainer;
    private NewContentBarView newContentBar;

    //pull to refresh
    private float touchStartY;
    /**
     * This is true only while the pull has gone past the 90dp threshold. It is boxed, so it is set
     * to false in onActivityCreated before any touch or callback unboxes it.
     */
    private Boolean readyToRefresh;

    //other
    private ProgressDialog progressDialog;
    private SeedWebView webView;
    private String feedName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The id is set before getLayoutId is read, so a "com.dradetia.layout_id" argument still
        // takes precedence over R.layout.timeline_fragment.
        setLayoutId(R.layout.timeline_fragment);
        View result = inflater.inflate(getLayoutId(), container, false);
        setRootView(result);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before setupListView, which builds its setting name from it, e.g.
        // "NoRecordsTimelineFeed".
        feedName = "Timeline";
        setupListView();

        LogoImageView logo = new LogoImageView(getActivity());
        // The resulting pattern is "<skins dir>/<selected skin>/%1$s", so logoFilename ends in
        // "/<skin>/menu_logo.png".
        String pattern =
                FileUtils.getDir(getActivity(), "skins", false, true).getPath() +
                        "/" +
                        SettingsStore.getSelectedSkin(getActivity()) +
                        "/%1$s";
        final String logoFilename = String.format(pattern, "menu_logo.png");

        //do some image resizing based on density
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decoding fills outHeight without building a bitmap; that height, scaled
            // for screen density, becomes the logo's layout height.
            opts.inJustDecodeBounds = true;
            FileInputStream fIS = new FileInputStream(logoFilename);
            BitmapFactory.decodeStream(fIS, null, opts);
            logo.setLayoutParams(new

                    RelativeLayout.LayoutParams

                    (RelativeLayout.LayoutParams.FILL_PARENT, AppUtils.scaleForDensity(opts.outHeight, getActivity())));
            logo.setImageDrawable(new BitmapDrawable(getResources(), logoFilename));
            logo.setVisibility(View.VISIBLE);

        } catch (FileNotFoundException e) {
            // A missing logo file leaves the view invisible, but it is still added as the header
            // when the setting asks for one.
            logo.setVisibility(View.INVISIBLE);
        }

        // Only the value 1 adds the header, and passing false makes that header not selectable.
        if (getSettings().getInt("HeaderLogoEnabledTimeline", 0) == 1) {

            LinearLayout singleViewWrapper = new LinearLayout(getActivity());
            singleViewWrapper.addView(logo);
            listView.addHeaderView(singleViewWrapper, null, false);
        } else {
            getSettings().getInt("HeaderLogoEnabledDashboard", 0);
        }

        newContentContainer = (FrameLayout) getView().findViewById(R.id.new_content_notification_container);
        newContentBar = (NewContentBarView) View.inflate(getActivity(), R.layout.new_content_bar, null);
        // The bar gets this fragment as its listener, so a tap on it reaches onNewContentClicked.
        this.newContentBar.bindContent(this, getSettings(), feedName, getSkinName());

        newContentContainer.addView(newContentBar);

        //load up the refresh bar
        this.refreshView = (RefreshPullDownView) View.inflate(getActivity(), R.layout.refresh_pull_down, null);

        this.refreshArrow = (ImageView) refreshView.findViewById(R.id.refresh_arrow);
        this.refreshText = (TextView) refreshView.findViewById(R.id.refresh_text_view);
        this.refreshProgress = (ProgressBar) refreshView.findViewById(R.id.refresh_progress);

        FrameLayout container = (FrameLayout) getView().findViewById(R.id.refresh_container);
        container.addView(refreshView);

        refreshView.setVisibility(View.INVISIBLE);
        readyToRefresh = false;

        webView = (SeedWebView) getView().findViewById(R.id.detail_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);

        // Read before setupAdapter and the loads, because fetchFeed needs it for both the
        // last-update key and the download task.
        clientEventId = getSettings().getInt("ClientEventID", 0);

        // This must come after setupListView, which sets listView, and before loadCachedFeed,
        // which writes into the adapter.
        setupAdapter();

        // Cached data shows at once; loadFeed(true) then downloads with the stored last-update
        // stamp, and the callbacks decide whether to reload.
        loadCachedFeed();
        loadFeed(true);
    }

    /**
     * Configures the list that the rest of the class drives, and must run before setupAdapter and
     * any reference to listView.
     */
    private void setupListView() {

        Resources res = getResources();
        listView = (ExpandableListView) getView().findViewById(R.id.timeline_expandable_list);

        listView.setChildDivider(new ColorDrawable(ColorUtils.parseHexColor(getSettings().getString("DividerColor", "FFFFFFFF"))));


        listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.feed_list_divider));
        listView.setSelector(android.R.color.transparent);
        listView.setCacheColorHint(res.getColor(android.R.color.transparent));
        listView.setClickable(true);
        listView.setFastScrollEnabled(true);
        // touchListener is a field initializer, so it already exists when this runs.
        listView.setOnTouchListener(touchListener);
        listView.setChildIndicator(null);
        listView.setGroupIndicator(null);


        listView.setOverscrollFooter(null);

        // Returning true consumes group clicks, so the list never expands or collapses on its own;
        // onExpandGroup and onCollapseGroup are the only ways in.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });

        // Child clicks are likewise consumed and do nothing.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                return true;
            }
        });

        emptyText = SettingsStore.lookupSetting(String.format("NoRecords%1$sFeed", feedName));

        // The empty view is created here, and read back through getEmptyView so it can be styled
        // and given the text that was looked up above.
        listView.setEmptyView(new TextView(getActivity()));
        TextView emptyView = (TextView) listView.getEmptyView();
        emptyView.setTextAppearance(getActivity(), R.style.feeds_empty_text);

        emptyView.setTextColor(ColorUtils.parseHexColor(getSettings().getString("TextColor", "FF40FF00")));
        emptyView.setBackgroundResource(android.R.color.transparent);
        emptyView.setPadding(25, 25, 25, 25);
        emptyView.setGravity(Gravity.CENTER);

        emptyView.setText(emptyText);
    }

    private void setupAdapter() {
        adapter = new TimelineExpandableAdapter(getActivity(), getSettings(), getSkinName(), this);

        listView.setAdapter(adapter);
    }

    /**
     * offset is the list's final top margin: 0 closes the refresh bar, and 60dp holds it open
     * while a refresh runs. Both views translate by -(top - offset) over 350ms. Each
     * onAnimationEnd then sets the matching margin, so the position stays after clearAnimation.
     * For example, with the top at 150px and offset 90px, both move up 60px. When called while
     * readyToRefresh is set, it also starts reload(true), a download that ignores the last-update
     * stamp.
     */
    private void animatePull(final int offset) {

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        if (this.readyToRefresh) {
            this.hideNewContentBar();
            refreshArrow.setVisibility(View.INVISIBLE);
            refreshProgress.setVisibility(View.VISIBLE);
            refreshText.setText("Refreshing...");
            reload(true);

        } else {

            //the frame is going to shrink back down this is only when the pull is not ready to refresh. Here we we need to clear the image of any rotation...
            Matrix matrix = new Matrix();

            // A rotation of 0 resets the arrow after an earlier pull turned it.
            matrix.postRotate(0, refreshArrow.getDrawable().getBounds().width() / 2, refreshArrow.getDrawable().getBounds().height() / 2);
            refreshArrow.setImageMatrix(matrix);

        }

        //animate the pane that the feeds images will sit inside, animating from the scrolled position
        TranslateAnimation feedAnimation = new TranslateAnimation(0, 0, 0, -(listView.getTop() - offset));
        feedAnimation.setDuration(350);
        feedAnimation.setInterpolator(interpolator);
        feedAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listView.clearAnimation();

                // The margin makes the animated position real; without it the list would jump back
                // to its pre-animation top once the animation is cleared.
                listLayoutParams.setMargins(0, offset, listView.getRight(), listView.getBottom());
                listView.setLayoutParams(listLayoutParams);
                // The flag is read when the animation ends; accept and reject clear it, so the
                // arrow and text reset once the refresh completes.
                if (!readyToRefresh) {
                    refreshArrow.setVisibility(View.VISIBLE);
                    refreshProgress.setVisibility(View.INVISIBLE);
                    refreshText.setText("Pull To Refresh...");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        //animate the pane that the refresh bar sits in, animating from the scrolled position
        TranslateAnimation refreshAnimation = new TranslateAnimation(0, 0, 0, -(listView.getTop() - offset));
        refreshAnimation.setDuration(350);
        refreshAnimation.setInterpolator(interpolator);
        refreshAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                refreshView.clearAnimation();

                // A top margin of -(height - offset) puts the bar's bottom edge at the list's new
                // top, so at offset 0 the bar is fully hidden above.
                refreshLayoutParams.setMargins(0, -(refreshView.getHeight() - offset), refreshView.getRight(), offset);
                refreshView.setLayoutParams(refreshLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //do these animations
        this.listView.startAnimation(feedAnimation);
        this.refreshView.startAnimation(refreshAnimation);
    }

    /**
     * movement is the touch diff, which is negative while dragging down, so target lies below the
     * current top. newTop = target^0.85 damps the pull. For example, a target of 100 gives about
     * 50, and a target of 400 gives about 163. A target of 0 (0 times infinity) or any negative
     * target gives NaN, and NaN is clamped to 0 below.
     */
    private void adjustPull(final int movement) {

        //make the reduction of pull follow a curve
        double curPosition = this.listView.getTop();
        double target = this.listView.getTop() - movement;

        double newTop = (target * Math.pow(target, -.15));

        if (Double.isNaN(newTop)) {
            newTop = 0;
        }

        //set the new position of the feed area
        this.listLayoutParams.setMargins(0, (int) newTop, listView.getRight(), listView.getBottom());
        listView.setLayoutParams(listLayoutParams);

        //set the refresh bar directly relative to the pulled feeds area

        this.refreshLayoutParams.setMargins(0, (int) (-refreshView.getHeight() + newTop), refreshView.getRight(), (int) (-refreshView.getHeight() + (newTop * 2)));
        refreshView.setLayoutParams(refreshLayoutParams);

        //calculate how far along the refresh bar is, then rotate based on this

        Matrix matrix = new Matrix();
        float midWidth = refreshArrow.getDrawable().getBounds().width() / 2;
        float midHeight = refreshArrow.getDrawable().getBounds().height() / 2;
        // curPosition is the top before this move. Between 42dp and 90dp the arrow turns linearly
        // from 0 toward -180 degrees. At density 1 that range is 48px at 3.75 degrees per px, so a
        // top of 66 gives -90. Above 90dp the arrow is flipped and a release will refresh.
        if (curPosition > AppUtils.dpToPx(42, getActivity()) && curPosition <= AppUtils.dpToPx(90, getActivity())) {

            this.readyToRefresh = false;
            refreshText.setText("Pull To Refresh...");

            float rotateAngle;
            double unitIncrement = 180.0 / (AppUtils.dpToPx(90, getActivity()) - AppUtils.dpToPx(42, getActivity()));

            rotateAngle = (float) -((curPosition - AppUtils.dpToPx(42, getActivity())) * unitIncrement);

            matrix.postRotate(rotateAngle, midWidth, midHeight);

            //apply your calculations back to the image
            refreshArrow.setImageMatrix(matrix);

        } else if (curPosition <= AppUtils.dpToPx(42, getActivity())) {
            this.readyToRefresh = false;
            refreshText.setText("Pull To Refresh...");
            matrix.postRotate(0, midWidth, midHeight);
            refreshArrow.setImageMatrix(matrix);

        } else {

            this.readyToRefresh = true;
            refreshText.setText("Release To Refresh...");
            matrix.postRotate(180, midWidth, midHeight);
            refreshArrow.setImageMatrix(matrix);

        }
    }

    /**
     * The container is hidden too, so it takes no space while the bar is gone.
     */
    private void hideNewContentBar() {
        this.newContentBar.setVisibility(View.GONE);
        this.newContentContainer.setVisibility(View.GONE);
    }

    private void showNewContentBar() {

        this.newContentBar.setVisibility(View.VISIBLE);
        this.newContentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * smoothScrollToPosition is asynchronous, so a one-off scroll listener waits until item 0 sits
     * flush at the top. Then it calls reload(false) and removes itself, which keeps the reload
     * from firing again on later scrolls.
     */
    @Override
    public void onNewContentClicked() {
        //scroll to the top, then reload once the first item sits flush at the top

        this.listView.smoothScrollToPosition(0);
        this.hideNewContentBar();

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0) {
                    reload(false);
                    listView.setOnScrollListener(null);

                }
            }
        });
    }


    /**
     * animate=true forces a download with no last-update stamp. With false, the cached file is
     * shown, and a stamped download is made only when no cached file exists. Either way the
     * new-content bar is hidden and the list scrolls to its first item.
     */
    public void reload(Boolean animate) {
        this.hideNewContentBar();

        if (animate) {
            this.loadFeed(false);
        } else {
            if (!loadCachedFeed()) {
                this.loadFeed(true);
            }
        }

        //move back to the first position
        listView.smoothScrollToPosition(0);
    }

    /**
     * The cache lives in a versioned "feeds" directory keyed by ClientEventID, under "Timeline/".
     * It returns false and leaves the adapter untouched when the file does not exist.
     */
    private Boolean loadCachedFeed() {

        String feedFilename = feedId + ".json";
        File dir = FileUtils.getVersionedDir(EventApplication.getInstance(), getSettings().getInt("ClientEventID", 0), "feeds", "Timeline/", true, true);
        File file = new File(dir, feedFilename);
        if (file.exists()) {
            adapter.loadFromFile(file);
            adapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The progress dialog appears only while the adapter has nothing to show, and one dialog is
     * reused across calls. showDialog is passed on as fetchFeed's checkLastUpdate and does not
     * control the dialog.
     */
    public <T> void loadFeed(boolean showDialog) {
        if (this.adapter.isEmpty()) {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(getActivity());
            }
            this.progressDialog.setMessage("Loading...");
            this.progressDialog.show();
        }

        String feedFilename = feedId + ".json";
        fetchFeed("Timeline/", feedFilename, this, null, showDialog);
    }

    /**
     * The URL is CloudDirectory + "Feeds/" + subfolder + filename; both generic arguments are cast
     * to String, so a non-String fails there. In the settings key, clientEventId + feedId is an
     * integer sum made before the text is appended, so event 5 with feed 12 reads
     * "17FeedinatorLastUpdate".
     */
    public <T> void fetchFeed(T subfolder, T filename, DataCallback cb, Long evKey, boolean checkLastUpdate) {

        String lastUpdate;
        if (checkLastUpdate) {
            lastUpdate = getSettings().getString(clientEventId + feedId + "FeedinatorLastUpdate", "");
        } else {
            lastUpdate = "";
        }

        DownloadTask task = new DownloadTask(cb);
        task.execute(getSettings().getString("CloudDirectory", "") + "Feeds/" + (String) subfolder + (String) filename, evKey, lastUpdate, clientEventId);
    }

    /**
     * This dismisses any progress dialog. If a pull refresh is open, it clears the flag first, so
     * animatePull closes the bar instead of starting another reload.
     */
    @Override
    public <T> void accept(T result) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.cancel();
        }

        // The result is compared by reference to the enum constant; any other result only closes
        // the dialog and the pull.
        if (result == DownloadTask.DownloadStatus.NoDataConnection) {
            AppUtils.showNoNetworkDialog(getActivity());
        }

        if (readyToRefresh) {
            readyToRefresh = false;
            animatePull(0);
        }
    }

    /**
     * result must be a DataCallback.FileEntry; its url is stored under the same key fetchFeed
     * reads, so the next stamped fetch sends it.
     */
    @Override
    public <T> void reject(T result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        //remember the last update stamp of this feed
        DataCallback.FileEntry entry = (DataCallback.FileEntry) result;
        getSettings().newEditor().putString(clientEventId + feedId + "FeedinatorLastUpdate", entry.url).commit();

        // An open pull is closed and the list reloaded at once. An empty list is also reloaded at
        // once, but a list already showing rows only gets the new-content bar.
        if (readyToRefresh) {
            this.readyToRefresh = false;
            this.animatePull(0);
            this.reload(false);

        } else if (listView.getChildCount() == 0) {
            //nothing shown yet, so load it straight away
            this.reload(false);

        } else {
            //otherwise let the user know new content is there
            showNewContentBar();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Toast.makeText(getActivity(), "Got inside onItemClick", Toast.LENGTH_SHORT).show();

    }

    //pull to refresh, only while the list sits at its top
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Pull-to-refresh is considered only when the list has rows, its first row sits flush
            // at the top, and the API level is 11 or higher; otherwise the event is left to the
            // list.
            if (listView.getChildCount() > 0) {
                if (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0 && Build.VERSION.SDK_INT >= 11) {
                    int action = event.getAction();

                    // The layout params are created on the first qualifying touch, when view sizes
                    // are known. The touch start is also recorded on every ACTION_DOWN, so each
                    // pull measures its diff from its own start.
                    if (listLayoutParams == null || refreshLayoutParams == null) {
                        listLayoutParams = new FrameLayout.LayoutParams(listView.getWidth(), listView.getHeight());

                        refreshLayoutParams = new FrameLayout.LayoutParams(refreshView.getWidth(), refreshView.getHeight());
                        refreshLayoutParams.setMargins(0, -refreshView.getHeight(), refreshView.getRight(), 0);

                        refreshView.setLayoutParams(refreshLayoutParams);
                        refreshView.setVisibility(View.VISIBLE);
                        refreshView.invalidate();

                        touchStartY = event.getY();
                    }


                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartY = event.getY();
                            break;

                        // On release the list snaps open to 60dp when past the threshold, which
                        // starts the refresh, and snaps shut otherwise.
                        case MotionEvent.ACTION_UP:

                            if (readyToRefresh) {
                                animatePull(AppUtils.dpToPx(60, getActivity()));

                            } else {

                                animatePull(0);

                            }
                            break;

                        // A cancelled gesture settles the same way as a release, so the bar is
                        // never left half pulled.
                        case MotionEvent.ACTION_CANCEL:

                            if (readyToRefresh) {
                                animatePull(AppUtils.dpToPx(60, getActivity()));
                            } else {

                                animatePull(0);
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:

                            // diff is positive when the finger has moved up. Pushing the list back
                            // above its origin ends the pull by snapping; otherwise adjustPull
                            // moves it, and returning true keeps the list from scrolling at the
                            // same time.
                            int diff = (int) (touchStartY - event.getY());
                            if (listView.getTop() - diff < 0) {

                                if (readyToRefresh) {
                                    animatePull(AppUtils.dpToPx(60, getActivity()));
                                } else {

                                    animatePull(0);
                                }
                            } else {

                                adjustPull(diff);
                                return true;


                            }
                            break;

                    }
                }
            }
            // Events not consumed above go on to the list's normal scrolling and clicks.
            return false;
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    /**
     * Must be called before onActivityCreated, because that method loads and fetches
     * "<feedId>.json" straight away.
     */
    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    @Override
    public void onExpandGroup(int i) {
        // API level 14 added the animated expandGroup overload; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= 14) {
            this.listView.expandGroup(i, true);
        } else {
            this.listView.expandGroup(i);
        }
    }

    @Override
    public void onCollapseGroup(int i) {
        this.listView.collapseGroup(i);
    }

    @Override
    public void onUriDispatch(String uri) {
        // The URI a cell hands over is passed on with this fragment's activity, settings and
        // fragment manager.
        ActionDispatcher.dispatch(getActivity(), getActivity().getApplicationContext(), getSettings(), getFragmentManager(), "", uri);
    }
}
