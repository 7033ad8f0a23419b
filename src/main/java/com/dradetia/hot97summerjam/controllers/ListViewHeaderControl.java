/*
 * A LinearLayout laid over a ListView that works as a collapsing header, with a top area that
 * scrolls away and a bottom sticky area holding an optional pinned header and footer. configure
 * must be called after inflation: it fills the two containers found in onFinishInflate, installs
 * this control's own scroll listener on the list and keeps the caller's listener for forwarding.
 * On each scroll the control moves itself by changing its top margin, following the first row
 * until only the bottom container is left on screen. It then forwards the event, lowering
 * firstVisibleItem by one while the first row is still partly uncovered. Its layout params must be
 * FrameLayout.LayoutParams.
 */
package com.dradetia.hot97summerjam.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dradetia.hot97summerjam.R;

public class ListViewHeaderControl
  extends LinearLayout
{
  // Local declarations
  private Context context = null;
  private FrameLayout topContainer;
  private FrameLayout bottomContainer;
  private LinearLayout stickyContainer = null;
  private ListView parentListView;
  private AbsListView.OnScrollListener externalScrollListener;
  /**
   * Holds the last margin applied. It starts at 0, so a first request for offset 0 causes no
   * layout change.
   */
  private int scrollOffset;
  private View pinnedFooterView;
  private View pinnedHeaderView;


  // Constructors
  public ListViewHeaderControl(Context context)
  {
    super(context);
    this.context = context;
  }

  public ListViewHeaderControl(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
  }

  // Event overrides
  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();

    // Init containers
    initContainers();
  }

  private void initContainers()
  {
    topContainer = (FrameLayout) this.findViewById(R.id.top_container);
    bottomContainer = (FrameLayout) this.findViewById(R.id.bottom_container);
  }

  /**
   * Call this only after onFinishInflate, because the containers it fills are looked up there;
   * pListView must be non-null. It replaces any scroll listener already on the list, which is why
   * the caller's own listener comes in as pLocalScrollListener and is forwarded every event.
   */
  public void configure(ViewGroup topView, ViewGroup headerView, View footerView, ListView pListView, AbsListView.OnScrollListener pLocalScrollListener, final int color)
  {
    this.externalScrollListener = pLocalScrollListener;

    setTopView(topView);
    setBottomViews(headerView, footerView);
    setParentListView(pListView);
    setBackgroundColor(color);
  }

  private void setTopView(ViewGroup topView)
  {
    if(topView != null)
    {
      topContainer.addView(topView);
      topContainer.setClickable(true);
    }
  }

  private void setBottomViews(ViewGroup pHeaderView, View footerView)
  {    
    pinnedHeaderView = pHeaderView;
    pinnedFooterView = footerView;
    
    // When both views are null, no sticky container is built and stickyContainer stays null, which
    // the scroll code checks before adjusting firstVisibleItem.
    if(pHeaderView != null || footerView != null)
    {
      stickyContainer = new LinearLayout(context);
      stickyContainer.setOrientation(VERTICAL);
      if(pHeaderView != null)
      {
        stickyContainer.addView(pHeaderView);
      }
      if(footerView != null)
      {
        // The footer is detached first because a view can have only one parent; it must already
        // have a parent, or removeView is called on null and throws a NullPointerException.
        ViewGroup parent = (ViewGroup) footerView.getParent();
        parent.removeView(footerView);
        stickyContainer.addView(footerView);
      }
      bottomContainer.addView(stickyContainer);
      bottomContainer.setClickable(true);
    }
  }

  private void setParentListView(ListView listView)
  {
    this.parentListView = listView;
    this.parentListView.setOnScrollListener(scrollListener);
  }

  private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
      if(externalScrollListener != null)
      {
        externalScrollListener.onScrollStateChanged(view, scrollState);
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

      ////////////////////////////////////////////////////////////
      // update this control's top margin

      // while the first row has not scrolled past the collapsed position, follow its top
      if(parentListView.getChildCount() > 0 && parentListView.getFirstVisiblePosition() == 0 && parentListView.getChildAt(0).getTop() >= -getHeight() + bottomContainer.getHeight())
      {
        applyTopMargin(parentListView.getChildAt(0).getTop());
      }
      // otherwise keep the control at its collapsed position
      else if(parentListView.getChildCount() > 0 && parentListView.getFirstVisiblePosition() >= 0)
      {
        // Pins the control at the collapsed offset once row 0 has moved above that point or is no
        // longer the first visible row.
        applyTopMargin(-getHeight() + bottomContainer.getHeight());
      }

      ////////////////////////////////////////////////////////////
      // adjust sticky scroll

      if(externalScrollListener != null && externalScrollListener instanceof AbsListView.OnScrollListener)
      {
        if(parentListView.getChildCount() > 0 && stickyContainer != null)
        {
          // This is the first row's height minus the bottom container's height, plus the pinned
          // footer's height when there is a footer. The footer is child 0 of stickyContainer
          // without a header and child 1 with one. Example: a 400 px row, a 100 px bottom
          // container and a 40 px footer give 340.
          float currHeight;
          if(pinnedFooterView == null)
          {
            currHeight = parentListView.getChildAt(0).getHeight() - bottomContainer.getHeight();
          }
          else if(pinnedHeaderView == null)
          {
            currHeight = parentListView.getChildAt(0).getHeight() - bottomContainer.getHeight() + stickyContainer.getChildAt(0).getHeight();
          }
          else
          {
            currHeight = parentListView.getChildAt(0).getHeight() - bottomContainer.getHeight() + stickyContainer.getChildAt(1).getHeight();
          }
          if(Math.abs(parentListView.getChildAt(0).getTop()) < currHeight)
          {
            // While the first row's top is less than currHeight from zero, the reported first item
            // drops by one, but never below 0.
            firstVisibleItem = (firstVisibleItem - 1 >= 0 ? firstVisibleItem - 1 : 0);
          }
        }
        externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
      }
    }
  };

  /**
   * Skips the layout pass when the offset is unchanged, since onScroll fires many times per
   * gesture. Gravity is forced to TOP so the margin counts from the parent's top edge.
   */
  private void applyTopMargin(int offset)
  {
    if(scrollOffset != offset)
    {
      scrollOffset = offset;
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
      params.gravity = Gravity.TOP;
      params.setMargins(0, offset, 0, 0);
      this.setLayoutParams(params);
    }
  }
  
  public void setTopContainerVisibility(int visibility)
  {
    topContainer.setVisibility(visibility);
  }
}
