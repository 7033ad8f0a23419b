/*
 * Lets the user lay an image from the theme's overlays directory over the photo stored in the
 * host's output file, either as a frame drawn across the whole photo or as a movable, scalable and
 * rotatable overlay. At startup onActivityCreated scans the overlay subdirectories and shows them
 * as filter tabs, or opens the page directly when there is only one. loadOverlayPage fills the
 * ViewPager with one directory's files, and each pick comes back through onItemSelected, which
 * routes to showImage for frames or to showOverlayImage otherwise. Touch gestures reach
 * onDrag/onTransform through TouchGestureTracker, drags arrive through the DragArea callback a,
 * and both end in applyOverlayBounds. saveEdit bakes the overlay in with ApplyOverlayTask,
 * canHandle runs FrameImageTask for a chosen frame, and the toolbars swap through
 * slideDown/slideUp, which share visibleViewId.
 */
package com.dradetia.hot97summerjam.photoflair.editor;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.doffman.dragarea.DragArea;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;
import com.dradetia.hot97summerjam.adapters.TabBarFilterAdapter;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.drawables.MultiStateDrawable;
import com.dradetia.hot97summerjam.fragments.BaseFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.ConfirmDialogFragment;
import com.dradetia.hot97summerjam.photoflair.adapters.FramePagerAdapter;
import com.dradetia.hot97summerjam.photoflair.tasks.ApplyOverlayTask;
import com.dradetia.hot97summerjam.photoflair.tasks.FrameImageTask;
import com.dradetia.hot97summerjam.photoflair.gesture.TouchGestureTracker;
import com.dradetia.hot97summerjam.photoflair.interfaces.EditorTool;
import com.dradetia.hot97summerjam.photoflair.interfaces.ImageSession;
import com.dradetia.hot97summerjam.photoflair.enums.EditMode;
import com.dradetia.hot97summerjam.photoflair.views.PEImageView;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.ListFilterView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoEditorFragment
  extends BaseFragment
  implements View.OnTouchListener, com.doffman.dragarea.c, FramePagerAdapter.ItemSelectedListener, TouchGestureTracker.Listener, EditorTool
{
  LinearLayout confirmToolbar;
  private DragArea dragArea;
  private PEImageView editImage;
  /**
   * Layout params last applied to overlayImage; showOverlayImage replaces them with a centred
   * square, and applyOverlayBounds replaces them with absolute margins.
   */
  private RelativeLayout.LayoutParams layoutParams;
  private List<EditCallback> changeListeners;
  private File overlayFile;
  private PEImageView overlayImage;
  private RelativeLayout overlayLayout;
  ViewPager overlayScroller;
  /**
   * Subdirectories offered as pages; when there is more than one they are sorted by name, so an
   * index here equals a tab position and the value kept in currentPage.
   */
  private List<File> overlayDirs;
  /**
   * Set only to the frames directory found during the scan; showFirstOverlayFile and hasFrames
   * read it.
   */
  private File selectedOverlayDir;
  /**
   * Size, position and rotation captured by onDrag at the start of a gesture; onTransform computes
   * every new bound from these rather than from the current values.
   */
  private int startWidth;
  private int startHeight;
  private int startLeft;
  private int startTop;
  private float startRotation;
  private TouchGestureTracker gestureTracker;
  /**
   * Format pattern with one placeholder, filled through String.format with a file or directory
   * name to build a theme path.
   */
  private String themeDir;
  /**
   * Id of the toolbar view now on screen; slideUp sets it when its animation ends, and slideDown
   * hides this view, treating null or 0 as nothing to hide.
   */
  Integer visibleViewId;
  private RelativeLayout imageLayout;
  private ImageView previewImage;
  private TextView descriptionText;
  /**
   * Starts at -1 so that the first call to loadOverlayPage, including one for index 0, is not
   * skipped by its same-page check.
   */
  private int currentPage;
  private ImageSession host;
  /**
   * Copied from the OverlayRequiresBorder flag; when true, frame pages get no empty "no frame" row
   * and the first frame file is shown as soon as the preview exists.
   */
  private boolean inFrame;
  /**
   * Set when an overlay is placed and cleared by resetOverlay; canHandle reads it to decide
   * whether to ask about saving first.
   */
  private boolean hasChanges;
  
  public PhotoEditorFragment()
  {
    setLayoutId(R.layout.photo_editing_fragment);
    changeListeners = new ArrayList();
  }
  
  @Override
  public EditMode getMode()
  {
    return EditMode.EDITOR;
  }
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // The host must implement ImageSession, since the output file and clear() come from it; any
    // other activity fails at attach time with ClassCastException.
    if ((activity instanceof ImageSession)) {
      host = ((ImageSession)activity);
    } else {
      throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + ImageSession.class.getSimpleName());
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(getLayoutId(), container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // With no photo on disk there is nothing to edit, so the host is cleared and none of the views
    // below are set up, leaving every view field null.
    if ((host.getOutputFile() == null) || (!host.getOutputFile().exists()))
    {
      host.clear();
      return;
    }
    setInFrame(SettingsStore.isGeneralFlagSet(FeatureFlags.OverlayRequiresBorder));
    themeDir = ((BaseFragmentActivity)getActivity()).getSkinPathPattern();
    
    gestureTracker = new TouchGestureTracker(this);
    currentPage = -1;
    overlayScroller = ((ViewPager)getView().findViewById(R.id.pe_editor_overlay_scroller));
    overlayScroller.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(themeDir, new Object[] { "back_filter.png" })));
    
    descriptionText = ((TextView)getView().findViewById(R.id.pe_editor_description_text));
    descriptionText.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(themeDir, new Object[] { "back_filter.png" })));
    
    confirmToolbar = ((LinearLayout)getView().findViewById(R.id.pe_editor_confirm_toolbar));
    confirmToolbar.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(themeDir, new Object[] { "back_filter.png" })));
    
    Button confirmButton = (Button)getView().findViewById(R.id.pe_editor_confirm_overlay_button);
    confirmButton.setBackgroundDrawable(new MultiStateDrawable(getActivity(), themeDir, "button.png", "button_pressed.png"));
    confirmButton.setText(getSettings().getString("ApplyEditText", getResources().getString(R.string.pe_default_confirm_overlay_button_text)));
    
    confirmButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        PhotoEditorFragment.this.onConfirmClicked();
      }
    });
    Button removeButton = (Button)getView().findViewById(R.id.pe_editor_remove_overlay_button);
    removeButton.setBackgroundDrawable(new MultiStateDrawable(getActivity(), themeDir, "button.png", "button_pressed.png"));
    removeButton.setText(getSettings().getString("RemoveEditText", getResources().getString(R.string.pe_default_remove_overlay_button_text)));
    removeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        PhotoEditorFragment.this.resetOverlay();
      }
    });
    // listFiles returns null when the overlays directory is missing or unreadable; in that case
    // the method stops after the toolbars and no bitmap is loaded.
    File[] overlayFiles = new File(String.format(this.themeDir, new Object[] { getString(R.string.pe_overlays_dir) })).listFiles();
    if (overlayFiles != null)
    {
      this.overlayDirs = new ArrayList();
      for (int i = 0; i < overlayFiles.length; i++) {
        // Only visible subdirectories become pages; plain files and hidden entries at this level
        // are skipped.
        if ((overlayFiles[i].isDirectory()) && (!overlayFiles[i].isHidden()))
        {
          // the frames directory is only listed when it offers a choice of frames
          if (isFrameDir(overlayFiles[i]))
          {
            this.selectedOverlayDir = overlayFiles[i];
            // selectedOverlayDir is assigned before hasFrames is called, because hasFrames reads
            // it; when the frames directory offers no real choice it is left out of overlayDirs.
            if (!hasFrames()) {
              continue;
            }
          }
          this.overlayDirs.add(overlayFiles[i]);
        }
      }
      // The description text changes depending on whether frames can be chosen; a settings value
      // under PEEditingDescription overrides either default.
      int resourceId = hasFrames() ? R.string.pe_default_editing_description_with_frames : R.string.pe_default_editing_description;
      String defaultText = getSettings().getString("PEEditingDescription", getResources().getString(resourceId));
      this.descriptionText.setText(defaultText);
      // Decoding the output file here also posts initDragArea through setEditorBitmap, so the drag
      // layers are built after the image view has been laid out.
      setEditorBitmap(BitmapFactory.decodeFile(host.getOutputFile().getAbsolutePath()));
      
      ListFilterView overlayFilter = (ListFilterView)getView().findViewById(R.id.pe_editor_overlay_filter);
      overlayFilter.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(this.themeDir, new Object[] { "back_filter.png" })));
      // With a single directory the tab filter is dropped, the description is moved into the top
      // toolbar at full width and weight 1, and page 0 is loaded and shown at once, with the
      // scroller as the visible view.
      if (this.overlayDirs.size() == 1)
      {
        LinearLayout topToolbar = (LinearLayout)getView().findViewById(R.id.pe_editor_toolbar_layout);
        topToolbar.removeView(overlayFilter);
        ((ViewGroup)getView().findViewById(R.id.pe_editor_top_toolbar)).removeView(this.descriptionText);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
        layoutParams.setMargins(2, 10, 2, 10);
        this.descriptionText.setLayoutParams(layoutParams);
        topToolbar.addView(this.descriptionText, 0);
        loadOverlayPage(0);
        this.overlayScroller.setVisibility(0);
        this.visibleViewId = Integer.valueOf(this.overlayScroller.getId());
      }
      else
      {
        overlayFilter.initViews(getSettings(), null, getSkinName());
        
        // With several directories no page is loaded yet; the description stays visible until a
        // tab is picked and animateToPage swaps in the scroller.
        this.visibleViewId = Integer.valueOf(this.descriptionText.getId());
        // Sorting happens before the cursor rows are built, so row i, its _id and the tab position
        // all refer to overlayDirs.get(i).
        Collections.sort(this.overlayDirs, new Comparator()
        {
          @Override
          public int compare(Object o1, Object o2)
          {
            return compare((File)o1, (File)o2);
          }
          
          public int compare(File file1, File file2)
          {
            return file1.getName().compareTo(file2.getName());
          }
        });
        MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "Name", "SortID", "isFrameDir" });
        for (int i = 0; i < this.overlayDirs.size(); i++)
        {
          File file = (File)this.overlayDirs.get(i);
          String name = file.getName();
          // Only the first character is upper-cased, for example "frames" becomes "Frames".
          String label = String.valueOf(String.valueOf(name.charAt(0)).toUpperCase()) + name.substring(1, name.length());
          matrixCursor.addRow(new Object[] { Integer.valueOf(i), label, Integer.valueOf(i), Boolean.valueOf(isFrameDir(file)) });
        }
        overlayFilter.populateTabBar(new TabBarFilterAdapter(getActivity(), matrixCursor, this.themeDir), -1, getSettings().getString("ButtonTextColor", "FF000000"));
        
        overlayFilter.setOnTabBarChangeListener(new FilterTabListener());
      }
    }
  }
  
  protected void loadOverlayPage(int index)
  {
    // Picking the current page again is a no-op; resetOverlay relies on this, since
    // animateToPage(currentPage) then only slides the scroller back without rebuilding its
    // adapter.
    if (index == this.currentPage) {
      return;
    }
    this.currentPage = index;
    File dir = (File)this.overlayDirs.get(index);
    MatrixCursor matrixCursor = new MatrixCursor(new String[] { "file", "isFrame" });
    boolean isFrameDir = false;
    // In the frames directory, unless a frame is required, an extra first row with an empty path
    // is added; showImage treats an empty path as clearing the frame.
    if (isFrameDir(dir))
    {
      if (!isInFrame()) {
        matrixCursor.addRow(new Object[] { "", Boolean.valueOf(true) });
      }
      isFrameDir = true;
    }
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      // Subdirectories and hidden files inside a page are not offered; every row in a page carries
      // the same isFrame value, taken from its directory.
      if ((!files[i].isDirectory()) && (!files[i].isHidden())) {
        matrixCursor.addRow(new Object[] { files[i].getAbsolutePath(), Boolean.valueOf(isFrameDir) });
      }
    }
    // A new adapter is made for each page load, and this fragment is registered on it so that
    // picks arrive at onItemSelected.
    FramePagerAdapter pagerAdapter = new FramePagerAdapter(getActivity(), matrixCursor, themeDir);
    pagerAdapter.addListener(this);
    overlayScroller.setAdapter(pagerAdapter);
  }
  
  protected void animateToPage(final int position)
  {
    // The current toolbar slides out first; only when that animation ends is the new page loaded
    // and the scroller slid back in, so the content never changes while it is visible.
    slideDown(new AnimationAdapter()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        PhotoEditorFragment.this.loadOverlayPage(position);
        PhotoEditorFragment.this.slideUp(PhotoEditorFragment.this.overlayScroller, null);
      }
    });
  }
  
  @Override
  public void onItemSelected(String filePath, boolean isFrame)
  {
    // initDragArea creates only the views still missing, so calling it on each pick is cheap after
    // the first time.
    initDragArea();
    if (isFrame)
    {
      showImage(filePath);
    }
    else
    {
      // For an overlay, the scroller slides out and the confirm toolbar slides in, while the
      // overlay itself is shown at once without waiting for the animation.
      slideDown(new AnimationAdapter()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          PhotoEditorFragment.this.slideUp(PhotoEditorFragment.this.confirmToolbar, null);
        }
      });
      showOverlayImage(filePath);
    }
  }
  
  protected void initDragArea()
  {
    // The layers are sized to the bitmap as drawn in the layout, which is why this runs from a
    // post on editImage after layout.
    int[] bounds = editImage.getBitmapSizeInLayout();
    int imageWidth = bounds[0];
    int imageHeight = bounds[1];
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageHeight, imageWidth);
    // Rule 13 is CENTER_IN_PARENT, so the drag area and the preview sit centred over the edited
    // image.
    layoutParams.addRule(13);
    
    imageLayout = ((RelativeLayout)getView().findViewById(R.id.pe_editor_image_layout));
    if (dragArea == null)
    {
      dragArea = new DragArea(getActivity());
      imageLayout.addView(dragArea, layoutParams);
      dragArea.invalidate();
    }
    if (previewImage == null)
    {
      previewImage = new ImageView(getActivity());
      previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
      // Posted so that showFirstOverlayFile runs once the preview is attached and can report its
      // size for sampling in showImage.
      previewImage.post(new Runnable()
      {
        @Override
        public void run()
        {
          if (PhotoEditorFragment.this.isInFrame()) {
            PhotoEditorFragment.this.showFirstOverlayFile();
          }
        }
      });
      imageLayout.addView(previewImage, layoutParams);
    }
    // overlayLayout fills the drag area and receives the touch listener once an overlay is placed.
    if (overlayLayout == null)
    {
      overlayLayout = new RelativeLayout(getActivity());
      
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
      dragArea.addView(overlayLayout, params);
      
      dragArea.a(overlayLayout, this);
      overlayLayout.invalidate();
    }
    // overlayImage is created once here but is added to overlayLayout only by showOverlayImage.
    if (overlayImage == null)
    {
      overlayImage = new PEImageView(getActivity());
      overlayImage.setDragArea(dragArea);
      overlayImage.setScalingEnabled(true);
      overlayImage.setRotationEnabled(true);
    }
  }
  
  protected void showFirstOverlayFile()
  {
    // Does nothing when no frames directory was found; otherwise shows the first visible file
    // listed, in whatever order listFiles returns.
    if ((selectedOverlayDir == null) || (!selectedOverlayDir.exists())) {
      return;
    }
    File[] files = selectedOverlayDir.listFiles();
    for (int i = 0; i < files.length; i++) {
      if ((files[i].isFile()) && (!files[i].isHidden()))
      {
        showImage(files[i].getAbsolutePath());
        return;
      }
    }
  }
  
  protected void showImage(String imagePath)
  {
    // An empty or null path clears both the preview and overlayFile, so canHandle will then skip
    // FrameImageTask.
    if (TextUtils.isEmpty(imagePath))
    {
      previewImage.setImageBitmap(null);
      setOverlayFile(null);
    }
    else
    {
      setOverlayFile(new File(imagePath));
      // The frame is decoded sampled to the preview's current size; a preview of size 0, before
      // layout, gets it at full size.
      previewImage.setImageBitmap(ImageLoader.decodeSampledFile(getOverlayFile(), previewImage.getWidth(), previewImage.getHeight()));
    }
  }
  
  protected void showOverlayImage(String overlayPath)
  {
    // Each new overlay starts as a 100dp square centred in the layer, with rotation and absolute
    // size set back to 0.
    this.layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100, getActivity()), AppUtils.dpToPx(100, getActivity()));
    layoutParams.addRule(13);
    overlayImage.setRotationAngle(0.0F);
    overlayImage.setAbsoluteHeight(0);
    overlayImage.setAbsoluteWidth(0);
    // The view is removed before it is re-added, so that only one overlay is ever attached to the
    // layer.
    overlayLayout.removeView(overlayImage);
    overlayImage.setImageFile(new File(overlayPath));
    overlayLayout.addView(overlayImage, layoutParams);
    // From here touches on the layer reach onTouch and the gesture tracker; resetOverlay detaches
    // the listener again.
    overlayLayout.setOnTouchListener(this);
    
    overlayImage.invalidate();
    setHasChanges(true);
  }
  
  protected void setOverlayPosition(int x, int y)
  {
    // Keeps the current absolute size and only moves the overlay.
    applyOverlayBounds(overlayImage.getAbsoluteWidth(), overlayImage.getAbsoluteHeight(), x, y);
  }
  
  protected void applyOverlayBounds(int width, int height, int x, int y)
  {
    if (overlayImage == null) {
      return;
    }
    overlayImage.setAbsoluteWidth(width);
    overlayImage.setAbsoluteHeight(height);
    
    // The new params carry margins and no centring rule, so after the first move or transform the
    // overlay is placed absolutely from the layer's top-left corner.
    layoutParams = new RelativeLayout.LayoutParams(width, height);
    layoutParams.leftMargin = x;
    layoutParams.topMargin = y;
    
    overlayImage.setLayoutParams(layoutParams);
    overlayImage.invalidate();
  }
  
  protected void onConfirmClicked()
  {
    saveEdit(null);
  }
  
  protected void saveEdit(final ApplyOverlayTask.OverlayCallback callback)
  {
    // The task gets the edited image view, the output file and the overlay view; its result
    // replaces the editor bitmap.
    ApplyOverlayTask applyTask = new ApplyOverlayTask(getActivity());
    applyTask.setView(editImage);
    applyTask.setFile(host.getOutputFile());
    applyTask.setCallback(new ApplyOverlayTask.OverlayCallback()
    {
      @Override
      public void onOverlayResult(Bitmap result)
      {
        // The overlay is removed and the change flag cleared whether or not a bitmap came back; a
        // null result keeps the old editor bitmap.
        PhotoEditorFragment.this.resetOverlay();
        if (result != null) {
          PhotoEditorFragment.this.setEditorBitmap(result);
        }
        if (callback != null) {
          callback.onOverlayResult(result);
        }
      }
      
      @Override
      public void onOverlayCancelled()
      {
        PhotoEditorFragment.this.resetOverlay();
        if (callback != null) {
          callback.onOverlayCancelled();
        }
      }
    });
    applyTask.execute(new PEImageView[] { overlayImage });
  }
  
  protected void resetOverlay()
  {
    // Removing the overlay view and touch listener ends editing; animateToPage then slides the
    // confirm toolbar out and the scroller back in.
    overlayLayout.removeView(overlayImage);
    overlayLayout.setOnTouchListener(null);
    animateToPage(currentPage);
    setHasChanges(false);
  }
  
  protected void slideUp(final View view, final Animation.AnimationListener listener)
  {
    // A null view is skipped and its listener is never called.
    if (view == null) {
      return;
    }
    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
    animation.setAnimationListener(new AnimationAdapter()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        // visibleViewId is updated only when the slide-in finishes, so a slideDown started earlier
        // still targets the previous view.
        PhotoEditorFragment.this.visibleViewId = Integer.valueOf(view.getId());
        view.setVisibility(0);
        if (listener != null) {
          listener.onAnimationEnd(animation);
        }
      }
    });
    view.startAnimation(animation);
  }
  
  protected void slideDown(final AnimationAdapter callback)
  {
    // When nothing is shown, the callback's start and end are called straight away with a null
    // animation, so the follow-up step still runs.
    if ((visibleViewId == null) || (visibleViewId.intValue() == 0))
    {
      if (callback != null)
      {
        callback.onAnimationStart(null);
        callback.onAnimationEnd(null);
      }
      return;
    }
    final View view = getView().findViewById(visibleViewId.intValue());
    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
    animation.setAnimationListener(new AnimationAdapter()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        // Visibility 4 is INVISIBLE, so the view keeps its space in the layout after it slides
        // out.
        view.setVisibility(4);
        if (callback != null) {
          callback.onAnimationEnd(animation);
        }
      }
    });
    view.startAnimation(animation);
  }
  
  protected void setEditorBitmap(Bitmap bitmap)
  {
    // The view lookup and the posted initDragArea happen only on the first call; later calls just
    // swap the bitmap.
    if (editImage == null)
    {
      editImage = ((PEImageView)getView().findViewById(R.id.pe_editor_image));
      editImage.post(new Runnable()
      {
        @Override
        public void run()
        {
          PhotoEditorFragment.this.initDragArea();
        }
      });
    }
    editImage.setImageBitmap(bitmap);
    editImage.invalidate();
  }
  
  @Override
  public void a(View callerView, com.doffman.dragarea.a draggable)
  {
    // The value returned by b() selects what happens: 1 hides the overlay, 3 moves it and shows it
    // again, 4 only shows it again, and 2 or any other value does nothing.
    switch (draggable.b())
    {
    case 1: 
      overlayImage.setVisibility(4);
      break;
    case 3: 
      float dragLocationX = draggable.a().getFloat("drag_start_x");
      float dragLocationY = draggable.a().getFloat("drag_start_y");
      int startX = overlayImage.getLeft() + Math.round(dragLocationX);
      int startY = overlayImage.getTop() + Math.round(dragLocationY);
      
      int endX = draggable.c();
      int endY = draggable.d();
      
      // Example: left 50 and a drag_start_x of 20.4 give startX 70; with endX 130, moveX is 60 and
      // the new left is 110, so the grab point ends under endX.
      int moveX = endX - startX;
      int moveY = endY - startY;
      
      setOverlayPosition(moveX + overlayImage.getLeft(), moveY + overlayImage.getTop());
      overlayImage.setVisibility(0);
      
      break;
    case 4: 
      overlayImage.setVisibility(0);
    case 2: 
    default: 
      break;
    }
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Every touch on the overlay layer goes to the tracker, which calls back onDrag and
    // onTransform.
    return gestureTracker.handleTouchEvent(event);
  }
  
  @Override
  public void onDrag(float angle, float pivotx, float pivoty)
  {
    // Captures the starting state for onTransform; a transform without this call first would use
    // stale or zero start values.
    startWidth = overlayImage.getAbsoluteWidth();
    startHeight = overlayImage.getAbsoluteHeight();
    startLeft = overlayImage.getLeft();
    startTop = overlayImage.getTop();
    startRotation = overlayImage.getRotationAngle();
  }
  
  @Override
  public void onTransform(float scaleFactor, float angle, float pivotx, float pivoty)
  {
    if (overlayImage == null) {
      return;
    }
    // angle is added to the angle captured in onDrag, not to the current angle, so it
    // is treated as the total turn since the gesture began.
    float rotationAngle = startRotation + angle;
    // The angle is brought into the range [0, 360): for example a start of 350 plus 20 gives 370,
    // which becomes 10.
    while (rotationAngle >= 360.0F) {
      rotationAngle -= 360.0F;
    }
    while (rotationAngle < 0.0F) {
      rotationAngle += 360.0F;
    }
    overlayImage.setRotationAngle(rotationAngle);
    
    // The scale applies to the starting size and not the current one: a startWidth of 200 at
    // factor 1.5 gives 300 before clamping by overlayImage.
    int rawWidth = Math.round(startWidth * scaleFactor);
    int rawHeight = Math.round(startHeight * scaleFactor);
    
    rawWidth = overlayImage.clampWidth(rawWidth);
    rawHeight = overlayImage.clampHeight(rawHeight);
    
    // Both sides are widened to the bounding box of the rotated overlay; 300 at 10 degrees becomes
    // 348.
    int calculatedWidth = computeRotatedSize(rawWidth, rotationAngle);
    int calculatedHeight = computeRotatedSize(rawHeight, rotationAngle);
    
    // keep the overlay centred on its position at the start of the gesture
    int calculatedX = startLeft;
    // The box grows or shrinks evenly on both sides: a width of 348 against a startWidth of 200
    // moves the left edge 74 pixels left, keeping the centre fixed.
    if (calculatedWidth > startWidth) {
      calculatedX -= (calculatedWidth - startWidth) / 2;
    } else {
      calculatedX += (startWidth - calculatedWidth) / 2;
    }
    int calculatedY = startTop;
    if (calculatedHeight > startHeight) {
      calculatedY -= (calculatedHeight - startHeight) / 2;
    } else {
      calculatedY += (startHeight - calculatedHeight) / 2;
    }
    applyOverlayBounds(calculatedWidth, calculatedHeight, calculatedX, calculatedY);
  }
  
  @Override
  public void onReset() {}
  
  // size of the bounding box side for a side of the given length rotated by the angle
  protected int computeRotatedSize(int size, float angle)
  {
    // Only the angle modulo 90 matters, since the box repeats every quarter turn: 0 gives size, 45
    // gives about 1.414 times size, and 100 acts like 10.
    double radianAngle = Math.toRadians(angle % 90.0F);
    double side1 = Math.sin(radianAngle) * size;
    double side2 = Math.cos(radianAngle) * size;
    return (int)Math.round(side1 + side2);
  }
  
  public boolean hasChanges()
  {
    return hasChanges;
  }
  
  public void setHasChanges(boolean hasChanges)
  {
    this.hasChanges = hasChanges;
  }
  
  public File getOverlayFile()
  {
    return overlayFile;
  }
  
  public void setOverlayFile(File overlayFile)
  {
    this.overlayFile = overlayFile;
  }
  
  public boolean isInFrame()
  {
    return inFrame;
  }
  
  public void setInFrame(boolean inFrame)
  {
    this.inFrame = inFrame;
  }
  
  public boolean isFrameDir(File dir)
  {
    return dir.getName().equalsIgnoreCase(getString(R.string.pe_frames_dir));
  }
  
  public boolean hasFrames()
  {
    // The frames directory counts as a choice unless it holds exactly one entry while a frame is
    // required; in that case it is not listed, and initDragArea shows its single frame
    // automatically.
    return (selectedOverlayDir != null) && ((selectedOverlayDir.list().length != 1) || (!isInFrame()));
  }
  
  public void notifyChangeListeners(boolean success)
  {
    // Each registered listener is told the outcome, in insertion order, before the caller's own
    // callback runs.
    for (int i = 0; i < changeListeners.size(); i++) {
      ((EditCallback)changeListeners.get(i)).onEditResult(success);
    }
  }
  
  @Override
  public boolean canHandle(final EditCallback callback)
  {
    // Pending overlay edits stop the hand-off: a dialog is shown, false is returned, and the
    // callback runs later from the re-entered canHandle.
    if (hasChanges())
    {
      ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(getSettings().getString("PESaveChangesMessage", getResources().getString(R.string.pe_default_save_changes_dialog_message)), getSettings().getString("PESaveChangesConfirm", getResources().getString(R.string.pe_default_save_changes_dialog_positive)), getSettings().getString("PESaveChangesCancel", getResources().getString(R.string.pe_default_save_changes_dialog_negative)));
      
      confirmDialog.setListener(new PhotoEditorFragment.EmptyDialogListener()
      {
        @Override
        public void onRefreshStart()
        {
          // onRefreshStart saves the overlay and then calls canHandle again; by then resetOverlay
          // has cleared hasChanges, so the second pass goes on to the frame step.
          PhotoEditorFragment.this.saveEdit(new ApplyOverlayTask.OverlayCallback()
          {
            @Override
            public void onOverlayResult(Bitmap result)
            {
              PhotoEditorFragment.this.canHandle(callback);
            }
            
            @Override
            public void onOverlayCancelled() {}
          });
        }
        
        @Override
        public void onRefreshEnd()
        {
          // onRefreshEnd discards the edit by clearing the flag only, then re-enters canHandle the
          // same way.
          PhotoEditorFragment.this.setHasChanges(false);
          PhotoEditorFragment.this.canHandle(callback);
        }
      });
      confirmDialog.show(getFragmentManager(), "SaveDialog");
      
      return false;
    }
    // A chosen frame is applied to the output file by FrameImageTask in the background, and its
    // result goes to the listeners and then to the callback.
    if (getOverlayFile() != null)
    {
      FrameImageTask frameTask = new FrameImageTask(getActivity(), getOverlayFile());
      frameTask.setListener(new FrameImageTask.ProcessListener()
      {
        @Override
        public void onProcessed(Boolean result)
        {
          PhotoEditorFragment.this.notifyChangeListeners(result.booleanValue());
          callback.onEditResult(result.booleanValue());
        }
        
        @Override
        public void onFileSaved(File result) {}
        
        @Override
        public void onTaskCancelled()
        {
          PhotoEditorFragment.this.notifyChangeListeners(false);
          callback.onEditResult(false);
        }
      });
      frameTask.execute(new File[] { host.getOutputFile() });
    }
    else
    {
      // With neither pending edits nor a frame, the edit reports success at once.
      notifyChangeListeners(true);
      callback.onEditResult(true);
    }
    // True means the request was accepted now, even though a frame task may still report its
    // result later.
    return true;
  }
  
  public static abstract interface EditCallback
  {
    public abstract void onEditResult(boolean paramBoolean);
  }
  
  /**
   * Gives empty bodies for the DetailCallbacks methods, so the save dialog's listener only has to
   * supply the ones it uses.
   */
  public abstract class EmptyDialogListener
    implements DetailCallbacks
  {
    @Override
    public void onPageSelected(int position) {}
    
    @Override
    public void onDialogPositiveSelected(View anchor) {}
    
    @Override
    public void onRatingChanged(long itemId, long only, boolean liked) {}
    
    @Override
    public void onEventSaved(long userId, long userSegment, long categoryId, String event, String eventValue, String urlValue, boolean success) {}
    
    @Override
    public void onDialogNegativeSelected(View anchor) {}
    
    @Override
    public void onLoadingChanged(boolean loading) {}
  }
  
  public class FilterTabListener
    implements ListFilterView.ItemSelectionListener
  {
    public FilterTabListener() {}
    
    @Override
    public void onSliderItemSelected(View view, long itemId) {}
    
    @Override
    public void onTabItemSelected(View view, long itemId, int position)
    {
      // Tab positions index the sorted overlayDirs; tapping the tab that is already open does
      // nothing.
      if (currentPage != position) {
        PhotoEditorFragment.this.animateToPage(position);
      }
    }
    
    @Override
    public void onDropItemSelected(View view, long itemId, String itemValue) {}
  }
  
  /**
   * Empty start and repeat handlers, so callers of slideUp and slideDown write only
   * onAnimationEnd; slideDown calls onAnimationStart itself only when nothing is visible.
   */
  public abstract class AnimationAdapter
    implements Animation.AnimationListener
  {
    public AnimationAdapter() {}
    
    @Override
    public void onAnimationStart(Animation animation) {}
    
    @Override
    public void onAnimationRepeat(Animation animation) {}
    
    @Override
    public abstract void onAnimationEnd(Animation paramAnimation);
  }
}
