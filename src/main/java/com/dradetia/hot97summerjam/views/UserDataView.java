/*
 * Shows a favorite toggle with its count, a vote total and an average rating inside a list cell.
 * The layout is inflated once, and each group of child views is looked up on first use by an
 * ensure method, then cached and styled from settings and skin files. The favorite state lives in
 * the favorite image's selected flag. A click toggles it, adjusts the shown count, refreshes, and
 * notifies the registered listeners. onUserDataChanged copies the state into ContentValues as 1 or
 * 0.
 */
package com.dradetia.hot97summerjam.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.drawables.BookmarkFavoriteDrawable;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserDataView extends com.dradetia.hot97summerjam.controllers.UserDataView implements View.OnClickListener {

    /**
     * Receives the favorited state as read after a toggle, through isFavorited().
     */
    public static interface FavoriteChangeListener {
        public void onFavoriteChanged(final boolean favorited);
    }

    /**
     * Wrap-content width and full parent height, set on this view in initViews().
     */
    private static final LinearLayout.LayoutParams LAYOUT_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    private LinearLayout votesLayout;
    private ImageView votesImage;
    private TextView votesText;
    private int voteTotal;
    private LinearLayout ratingsLayout;
    private ImageView ratingsImage;
    private TextView ratingsText;
    private float averageRating;
    private FrameLayout favoriteLayout;
    private ImageView favoriteImage;
    private TextView favoriteText;
    private int favoriteTotal;
    private boolean bookmarked;
    /**
     * Listeners are called in the order they were added; duplicates are kept.
     */
    private List<FavoriteChangeListener> favoriteListeners;

    public UserDataView(Context context, SettingsStore settings, String skinPath,
                        DataType type, int typeIndex) {
        super(context, settings, skinPath, -1, type, typeIndex);
        this.initViews();
    }

    /**
     * Only the layout is inflated here. The favorite, vote and rating child views stay unresolved
     * until the matching ensure method runs.
     */
    protected void initViews() {
        this.setLayoutParams(LAYOUT_PARAMS);
        this.setOrientation(VERTICAL);
        View.inflate(this.getContext(), R.layout.userdata_cell, this);
        this.favoriteListeners = new ArrayList<FavoriteChangeListener>();
    }

    @Override
    public void onUserDataChanged(final ContentValues values) {
        // Writes 0 whenever the favorite image has not been looked up or is not visible, because
        // isFavorited() reports false in those cases.
        values.put("Favorite", this.isFavorited() ? 1 : 0);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Once the favorite image exists, every touch on this view is handed to it and consumed. A
        // tap anywhere can therefore fire the image's click listener, which is this onClick.
        if (this.favoriteImage != null) {
            this.favoriteImage.onTouchEvent(event);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onClick(final View view) {
        // The total changes only when its text is visible, and isFavorited() is read after the
        // toggle. Example: total 5, newly selected, gives 6. Listeners are notified last, so they
        // see the updated state.
        if (this.favoriteImage != null) {
            this.favoriteImage.setSelected(!this.favoriteImage.isSelected());
            if (this.isFavoriteTotalVisible()) {
                this.setFavoriteTotal(this.getFavoriteTotal() + (this.isFavorited() ? 1 : -1));
            }
            this.refresh();
            this.notifyFavoriteListeners();
        }
    }

    public boolean isBookmarked() {
        return this.bookmarked;
    }

    /**
     * The icon is redrawn only if the image is already resolved. Otherwise ensureFavoriteViews()
     * reads the stored flag when it first builds the icon.
     */
    public void setBookmark(boolean bookmarked) {
        this.bookmarked = bookmarked;
        if (this.favoriteImage != null) {
            this.favoriteImage.setImageDrawable(new BookmarkFavoriteDrawable(getContext(), getSkinPath(), bookmarked));
        }
    }

    public boolean isFavorited() {
        // The selected flag only counts while the image is VISIBLE; before ensureFavoriteViews()
        // this returns false.
        if (this.favoriteImage != null && this.favoriteImage.getVisibility() == View.VISIBLE) {
            return this.favoriteImage.isSelected();
        } else {
            return false;
        }
    }

    /**
     * Makes the favorite controls visible as a side effect. The total is unchanged and no listener
     * is notified.
     */
    public void setFavorited(final boolean favorited) {
        this.ensureFavoriteViews();
        this.favoriteImage.setSelected(favorited);
    }

    /**
     * Each view is looked up only once, and visibility, icon and click listener are applied only
     * on that first lookup, so calling this repeatedly is harmless.
     */
    public void ensureFavoriteViews() {
        if (this.favoriteLayout == null) {
            this.favoriteLayout = (FrameLayout) this.findViewById(R.id.userdata_favorite_layout);
            this.favoriteLayout.setVisibility(VISIBLE);
        }
        if (this.favoriteImage == null) {
            this.favoriteImage = (ImageView) this.findViewById(R.id.userdata_favorite_image);
            this.favoriteImage.setImageDrawable(new BookmarkFavoriteDrawable(getContext(), getSkinPath(), isBookmarked()));
            this.favoriteImage.setOnClickListener(this);
            this.favoriteImage.setVisibility(VISIBLE);
        }
    }

    protected void notifyFavoriteListeners() {
        // isFavorited() is re-read for each listener rather than once for all.
        for (int i = 0; i < this.favoriteListeners.size(); i++) {
            this.favoriteListeners.get(i).onFavoriteChanged(this.isFavorited());
        }
    }

    /**
     * Returns the result of List.add; nothing stops the same listener from being added twice.
     */
    public boolean addFavoriteListener(FavoriteChangeListener listener) {
        return this.favoriteListeners.add(listener);
    }

    /**
     * False until setFavoriteTotal() or ensureFavoriteTotalViews() has resolved the text view, so
     * clicks before then leave the count alone.
     */
    public boolean isFavoriteTotalVisible() {
        return this.favoriteText != null && this.favoriteText.getVisibility() == VISIBLE;
    }

    public int getFavoriteTotal() {
        return this.favoriteTotal;
    }

    /**
     * Values of zero or below are stored as 0 and show empty text. Example: unfavoriting at 0 asks
     * for -1, which is stored as 0 with blank text.
     */
    public void setFavoriteTotal(final int total) {
        this.favoriteTotal = total;
        this.ensureFavoriteTotalViews();
        if (total <= 0) {
            this.favoriteTotal = 0;
            this.favoriteText.setText("");
        } else {
            this.favoriteText.setText(StringUtils.formatCount(total));
        }
    }

    public void ensureFavoriteTotalViews() {
        // Resolving the count view also resolves and shows the favorite icon.
        this.ensureFavoriteViews();
        if (this.favoriteText == null) {
            this.favoriteText = (TextView) this.findViewById(R.id.userdata_favorite_text);
            this.favoriteText.setTextColor(this.getFavoritesTextColor());
            this.favoriteText.setVisibility(VISIBLE);
        }
    }

    /**
     * Uses ListCellFavoriteTotalTextColor when set and non-empty, and falls back to CellTextColor
     * otherwise.
     */
    public int getFavoritesTextColor() {
        final String textColorStr = this.getSettings().getString("ListCellFavoriteTotalTextColor", "");
        return ColorUtils.parseHexColor(
                (TextUtils.isEmpty(textColorStr) ? this.getSettings().getString("CellTextColor", "FF40FF00") : textColorStr));
    }

    public int getVoteTotal() {
        return this.voteTotal;
    }

    /**
     * Unlike the favorite total, the raw value is kept even when it is negative; zero or below
     * hides the whole votes group.
     */
    public void setVoteTotal(final int total) {
        this.voteTotal = total;
        this.ensureVotesViews();
        if (total > 0) {
            this.votesText.setText(StringUtils.formatCount(total));
            this.votesLayout.setVisibility(View.VISIBLE);
        } else {
            this.votesLayout.setVisibility(View.GONE);
            this.votesText.setText("");
        }
    }

    /**
     * Icon and text color are applied only on first lookup, so later skin or setting changes do
     * not restyle views that are already resolved.
     */
    public void ensureVotesViews() {
        if (this.votesLayout == null) {
            this.votesLayout = (LinearLayout) this.findViewById(R.id.userdata_votes_layout);
        }
        if (this.votesImage == null) {
            this.votesImage = (ImageView) this.findViewById(R.id.userdata_votes_image);
            this.votesImage.setImageDrawable(this.getVotesImage());
        }
        if (this.votesText == null) {
            this.votesText = (TextView) this.findViewById(R.id.userdata_votes_text);
            this.votesText.setTextColor(this.getVotesTextColor());
        }
    }

    /**
     * Same fallback order as the favorite color, keyed on ListCellVoteTotalTextColor.
     */
    public int getVotesTextColor() {
        final String textColorStr = this.getSettings().getString("ListCellVoteTotalTextColor", "");
        return ColorUtils.parseHexColor(
                (TextUtils.isEmpty(textColorStr) ? this.getSettings().getString("CellTextColor", "FF40FF00") : textColorStr));
    }

    /**
     * The skin path is a format string that takes the file name. A file that does not decode falls
     * back to the bundled list_voting drawable. A decoded skin bitmap is set to the screen density
     * so it is sized for the display.
     */
    public Drawable getVotesImage() {
        final BitmapDrawable bmd = new BitmapDrawable(this.getResources(),
                String.format(this.getSkinPath(), "icon_list_voting.png"));
        if (bmd.getBitmap() != null) {
            final WindowManager wmgr = (WindowManager) this.getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            final DisplayMetrics fm = new DisplayMetrics();
            wmgr.getDefaultDisplay().getMetrics(fm);
            bmd.setTargetDensity(fm);
            return bmd;
        } else {
            return this.getResources().getDrawable(R.drawable.list_voting);
        }
    }

    public float getAverageRating() {
        return this.averageRating;
    }

    /**
     * Zero, negative and NaN values all fail the > 0 test, which hides the ratings group and
     * clears its text.
     */
    public void setAvgRating(final float avgRating) {
        this.averageRating = avgRating;
        this.ensureRatingsViews();
        if (avgRating > 0) {
            this.ratingsText.setText(StringUtils.formatRating(avgRating));
            this.ratingsLayout.setVisibility(View.VISIBLE);
        } else {
            this.ratingsLayout.setVisibility(View.GONE);
            this.ratingsText.setText("");
        }
    }

    /**
     * Each view is resolved once; icon and color come from the skin and settings at that moment.
     */
    public void ensureRatingsViews() {
        if (this.ratingsLayout == null) {
            this.ratingsLayout = (LinearLayout) this.findViewById(R.id.userdata_ratings_layout);
        }
        if (this.ratingsImage == null) {
            this.ratingsImage = (ImageView) this.findViewById(R.id.userdata_ratings_image);
            this.ratingsImage.setImageDrawable(this.getRatingsImage());
        }
        if (this.ratingsText == null) {
            this.ratingsText = (TextView) this.findViewById(R.id.userdata_ratings_text);
            this.ratingsText.setTextColor(this.getRatingsTextColor());
        }
    }

    /**
     * Same fallback order as the other counts, keyed on ListCellAvgRatingTextColor.
     */
    public int getRatingsTextColor() {
        final String textColorStr = this.getSettings().getString("ListCellAvgRatingTextColor", "");
        return ColorUtils.parseHexColor(
                (TextUtils.isEmpty(textColorStr) ? this.getSettings().getString("CellTextColor", "FF40FF00") : textColorStr));
    }

    /**
     * Loads the ratings icon like getVotesImage(), falling back to the bundled list_ratings
     * drawable.
     */
    public Drawable getRatingsImage() {
        final BitmapDrawable bmd = new BitmapDrawable(this.getResources(),
                String.format(this.getSkinPath(), "icon_list_ratings.png"));
        if (bmd.getBitmap() != null) {
            final WindowManager wmgr = (WindowManager) this.getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            final DisplayMetrics fm = new DisplayMetrics();
            wmgr.getDefaultDisplay().getMetrics(fm);
            bmd.setTargetDensity(fm);
            return bmd;
        } else {
            return this.getResources().getDrawable(R.drawable.list_ratings);
        }
    }
}
