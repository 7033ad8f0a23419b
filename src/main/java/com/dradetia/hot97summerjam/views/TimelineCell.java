/*
 * Renders one entry of an expandable timeline list from a JSON object and reports user actions to
 * registered listeners. bindViews wires the content, expand and collapse click handlers and styles
 * them from settings; bindJson then fills the rows, the image and, for event cells, a formatted
 * start date. The setters for child, last-child, first-on-timeline, group-header and expanded
 * state call one another so the line, point, margins and buttons stay consistent, and each sets
 * its own flag before calling the others so the nested calls hit their change guards and end.
 * Clicks become onExpandGroup, onCollapseGroup or onUriDispatch calls on every listener, in the
 * order the listeners were added.
 */
package com.dradetia.hot97summerjam.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.config.ContentAction;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.fragments.dialogs.PushNotificationDialog;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineCell extends ListCellView {
	protected boolean childListItem = false;
	protected boolean lastChildInGroup = false;
	protected boolean firstOnTimeline = false;
	protected boolean groupHeader = false;
	/**
	 * Changed only through setIsExpanded, which ignores calls while the cell is not a group
	 * header.
	 */
	protected boolean expanded = false;
	protected boolean eventCell = false;

	protected int timelineLineColor;
	/**
	 * Reported as the argument of onExpandGroup and onCollapseGroup.
	 */
	protected int groupPosition;

	protected View childDivider;
	protected View topMargin;
	protected View bottomMargin;
	/**
	 * These timeline views stay null until ensureTimelineViews finds the timeline layout and looks
	 * them up.
	 */
	protected View timelineLayout;
	protected ImageView timelineArrow;
	protected View topMarginLine;
	protected View timelineTop;
	protected View timelinePoint;
	protected View timelineBottom;
	protected View bottomMarginLine;
	protected View expandButtonLine;
	protected View collapseButtonLine;

	/**
	 * Non-null only between showGutter and hideGutter; hasGutter, clearGutter and
	 * setGutterAndLine3 rely on it.
	 */
	protected TextView gutterLine3;

	protected ViewGroup expandButtonLayout;
	protected TextView expandButtonText;
	protected ViewGroup collapseButtonLayout;

	protected List<TimelineListener> listeners;

	public TimelineCell(Context context, SettingsStore settings,
			String skinPath) {
		super(context, settings, skinPath, DataType.Timeline, 0);
		// ARGB hex, opaque black by default; shared by the line segments, the point and the button
		// lines.
		timelineLineColor = ColorUtils.parseHexColor(settings.getString("TimelineLineColor", "FF000000"));
		listeners = new ArrayList<TimelineListener>();
	}

	@Override
	protected void bindViews() {
		super.bindViews();
		// Metrics let the skin bitmaps loaded from files below be scaled to the screen density
		// through setTargetDensity.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		topMargin = this.findViewById(R.id.list_item_top_margin);
		bottomMargin = this.findViewById(R.id.list_item_bottom_margin);
		childDivider = this.findViewById(R.id.list_item_child_divider);
		childDivider.setBackgroundColor(Color.parseColor(getSettings().getString(
				"DetailTextColor", "#FF474747")));
		// The content area's current push state decides whether a tap opens the item or shares it.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContentClicked(contentView.getPushState());
			}
		});

		expandButtonLayout = (ViewGroup) findViewById(R.id.list_item_expand_button_layout);
		expandButtonLayout.findViewById(R.id.list_item_expand_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TimelineCell.this.notifyExpand();
					}
				});
		expandButtonLayout.findViewById(R.id.list_item_expand_button)
				.setBackgroundColor(Color.parseColor(getSettings().getString("ShowMoreColor", "FF000000")));
		expandButtonText = (TextView) expandButtonLayout
				.findViewById(R.id.list_item_expand_button_text);
		expandButtonText.setTextColor(Color.parseColor(getSettings().getString("ShowMoreTextColor", "FFFFFFFF")));

		ImageView expandButtonArrow = (ImageView) expandButtonLayout
				.findViewById(R.id.list_item_expand_button_arrow);
		// The skin path is a format string, and the file name is substituted into it to build the
		// bitmap's file path.
		BitmapDrawable bd = new BitmapDrawable(this.getResources(),
				String.format(this.getSkinPath(), "ind_arrow_show_more.png"));
		bd.setTargetDensity(metrics);
		expandButtonArrow.setBackgroundDrawable(bd);

		collapseButtonLayout = (ViewGroup) findViewById(R.id.list_item_collapse_button_layout);
		collapseButtonLayout.findViewById(R.id.list_item_collapse_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TimelineCell.this.notifyCollapse();
					}
				});
		collapseButtonLayout.findViewById(R.id.list_item_collapse_button)
				.setBackgroundColor(Color.parseColor(getSettings().getString("ShowMoreColor", "FF000000")));

		TextView collapseButtonText = (TextView) collapseButtonLayout
				.findViewById(R.id.list_item_collapse_button_text);
		collapseButtonText.setTextColor(Color.parseColor(getSettings().getString("ShowMoreTextColor", "FFFFFFFF")));
		collapseButtonText.setText(getSettings().getString("TimelineShowLessText", "Hide stories"));

		ImageView collapseButtonArrow = (ImageView) collapseButtonLayout
				.findViewById(R.id.list_item_collapse_button_arrow);
		bd = new BitmapDrawable(this.getResources(),
				String.format(this.getSkinPath(), "ind_arrow_show_less.png"));
		bd.setTargetDensity(metrics);
		collapseButtonArrow.setBackgroundDrawable(bd);
	}

	public void setIsEventCell(boolean value) {
		// Visibility changes only when the flag changes. Set this before bindJson, because it
		// decides both the image source and whether a date is shown.
		if (value == eventCell) {
			return;
		}
		eventCell = value;
		if (eventCell) {
			setRow3Visibility(View.VISIBLE);
		} else {
			setRow3Visibility(View.GONE);
		}
	}

	/**
	 * Logs a stack trace instead of throwing, so binding a cursor leaves the cell as it was.
	 */
	@Override
	public void bindCursor(Cursor cursor) {
		// Timeline view is populated from a custom key-value data structure, not a cursor
		(new Exception("Timeline cells are populated by json object, not a cursor.")).printStackTrace();
	}

	/**
	 * A null row skips all field binding, but the share button is still updated.
	 */
	public void bindJson(JSONObject row) {
		if (row != null) {
			// Every key read here is required: a missing one raises a JSONException that skips all
			// later setters, and the exception is only logged.
			try {
				setRow1Info(row.getString("Title"));
				setRow2Info(row.getString("Content"));
				setDispatchUri(row.getString("URI"));
				setActionType(ContentAction.fromValue(row.getInt("ActionType")));
				// The first LinkList entry is cast to String, and an empty list gives an empty
				// link.
				setLink(row.getJSONArray("LinkList").length() > 0 ? (String) row.getJSONArray("LinkList").get(0) : "");
				setJsonObject(row.toString());
				if (row.getBoolean("ShowImage")) {
					// For a non-empty ImageList whose first entry is a string: event cells use the
					// image directory plus that name, slideshow and video items use
					// ProfileImageURL, and others use the entry itself. A missing, non-array or
					// empty ImageList falls back to ProfileImageURL, and a non-string first entry
					// sets no image.
					if (row.has("ImageList") && row.get("ImageList") instanceof JSONArray && ((JSONArray) row.get("ImageList")).length() > 0) {
						if (((JSONArray) row.get("ImageList")).get(0) instanceof String) {
							if (eventCell) {
								setImage(getImageDirectory() + (String) ((JSONArray) row.get("ImageList")).get(0));
							} else if (getActionType() == ContentAction.OpenSlideshow || getActionType() == ContentAction.OpenVideo) {
								setImage(row.getString("ProfileImageURL"));
							} else {
								setImage((String) ((JSONArray) row.get("ImageList")).get(0));
							}
						}
					} else {
						setImage(row.getString("ProfileImageURL"));
					}

				}

				if (eventCell) {
					setRow3Info(formatPublishDate(row.getLong("PublishDate")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Uses whatever action type is current, which is the previous one if parsing failed before
		// setActionType.
		contentView.updateShareButton(getActionType());
	}

	/**
	 * PublishDate is in seconds and is multiplied by 1000 for Date; for example, 90 becomes 90000
	 * ms.
	 */
	protected String formatPublishDate(long datetime) {
		String timelineEventCellDatePrefix = getSettings().getString("TimelineEventCellDatePrefix", "Starts on ");
		String timelineEventCellDateFormat = getSettings().getString("TimelineEventCellDateFormat", "M/d h:mm a");
		SimpleDateFormat sdf = new SimpleDateFormat(timelineEventCellDateFormat);

		// Formats in the selected event instance's time zone rather than the device's, so the
		// shown time matches the event's location.
		String eventTimeZone = EventInstance.getSelectedInstanceTimeZone(getSettings());
		sdf.setTimeZone(TimeZone.getTimeZone(eventTimeZone));

		Date date = new Date(datetime * 1000);
		return timelineEventCellDatePrefix + sdf.format(date);
	}

	@Override
	public void showGutter() {
		super.showGutter();
		// Looked up and coloured once; later calls reuse the view until hideGutter clears it.
		if (gutterLine3 == null) {
			gutterLine3 = (TextView) this.findViewById(R.id.list_item_gutter_line3);
			gutterLine3.setTextColor(ColorUtils.parseHexColor(getSettings().getString("GutterTextColor", "FF40FF00")));
		}
	}

	@Override
	public void hideGutter() {
		super.hideGutter();
		// Clearing the reference makes hasGutter false and makes the next showGutter look the view
		// up again.
		gutterLine3 = null;
	}

	@Override
	public boolean hasGutter() {
		return super.hasGutter() && gutterLine3 != null;
	}

	@Override
	public void setGutterInfo(String gutterText) {
		this.setGutterText(gutterText, "");
	}

	@Override
	public void setGutterText(String gutterText, String gutterMultilineText) {
		super.setGutterText(gutterMultilineText, gutterMultilineText);
	}

	/**
	 * Requires an earlier showGutter, because gutterLine3 is only assigned there.
	 */
	public void setGutterAndLine3(String gutterText, String gutterMultilineText, String gutterLine3Text) {
		super.setGutterText(gutterText, gutterMultilineText);
		gutterLine3.setText(gutterLine3Text);
	}

	@Override
	public void clearGutter() {
		super.clearGutter();
		// Also requires showGutter first; setIsChildListItem(true) calls this, so child cells need
		// the gutter shown.
		gutterLine3.setText("");
	}

	/**
	 * Make the timeline views available and set the background colors to the default setting
	 */
	public void ensureTimelineViews() {
		// Without the layout it returns early, and every other timeline field stays null.
		if (timelineLayout == null) {
			timelineLayout = findViewById(R.id.list_item_time_line_layout);
			if (timelineLayout == null) {
				return;
			}
		}
		// Each view is found and coloured only on the first call, and later calls just make the
		// layout visible again.
		if (topMarginLine == null) {
			topMarginLine = findViewById(R.id.list_item_top_margin_line);
			topMarginLine.setBackgroundColor(timelineLineColor);
		}
		if (timelineTop == null) {
			timelineTop = timelineLayout.findViewById(R.id.list_item_time_line_top);
			timelineTop.setBackgroundColor(timelineLineColor);
		}
		if (timelinePoint == null) {
			timelinePoint = timelineLayout.findViewById(R.id.list_item_time_line_point);

			// The point is an oval filled with the line colour instead of a flat rectangle.
			ShapeDrawable oval = new ShapeDrawable();
			oval.setShape(new OvalShape());
			oval.getPaint().setColor(timelineLineColor);
			timelinePoint.setBackgroundDrawable(oval);
		}
		if (timelineBottom == null) {
			timelineBottom = timelineLayout.findViewById(R.id.list_item_time_line_bottom);
			timelineBottom.setBackgroundColor(timelineLineColor);
		}
		if (bottomMarginLine == null) {
			bottomMarginLine = findViewById(R.id.list_item_bottom_margin_line);
			bottomMarginLine.setBackgroundColor(timelineLineColor);
		}
		if (expandButtonLine == null) {
			expandButtonLine = findViewById(R.id.list_item_expand_button_line);
			expandButtonLine.setBackgroundColor(timelineLineColor);
		}
		if (collapseButtonLine == null) {
			collapseButtonLine = findViewById(R.id.list_item_collapse_button_line);
			collapseButtonLine.setBackgroundColor(timelineLineColor);
		}
		if (timelineArrow == null) {
			timelineArrow = (ImageView) findViewById(R.id.list_item_time_line_arrow);

			// the timeline arrow is a custom image, not a solid color, so don't reset the background!
			BitmapDrawable d = new BitmapDrawable(this.getResources(),
					String.format(this.getSkinPath(), "pointer_timeline.png"));
			// A null bitmap means the skin file could not be loaded, so the bundled pointer image
			// is used instead.
			if (d.getBitmap() == null) {
				timelineArrow.setBackgroundResource(R.drawable.pointer_timeline);
			} else {
				timelineArrow.setBackgroundDrawable(d);
			}
		}
		timelineLayout.setVisibility(View.VISIBLE);
	}

	public boolean isChildListItem() {
		return childListItem;
	}

	public void setIsChildListItem(boolean flag) {
		// Timeline views are ensured first because both branches touch the point and the arrow.
		if (childListItem != flag) {
			ensureTimelineViews();
			// The flag is set before the nested setters run, so setIsGroupHeader(false) sees a
			// child and hides the bottom margin, and re-entry stops at the guard.
			childListItem = flag;
			if (childListItem) {
				timelinePoint.setVisibility(View.INVISIBLE);
				timelineArrow.setVisibility(View.INVISIBLE);
				bottomMargin.setVisibility(View.GONE);
				topMargin.setVisibility(View.GONE);
				childDivider.setVisibility(View.VISIBLE);
				// Child rows drop their gutter text, first-line state, header role and expansion,
				// and a divider takes the place of the margins.
				clearGutter();
				setIsFirstOnTimeline(false);
				setIsGroupHeader(false);
				setIsExpanded(false);
			} else {
				timelinePoint.setVisibility(View.VISIBLE);
				timelineArrow.setVisibility(View.VISIBLE);
				bottomMargin.setVisibility(View.VISIBLE);
				topMargin.setVisibility(View.VISIBLE);
				childDivider.setVisibility(View.GONE);
				// Leaving child mode also drops last-child state, which hides the collapse button.
				setIsLastChildInGroup(false);
			}
		}
	}

	public void setIsLastChildInGroup(boolean flag) {
		// Setting true also forces child mode; only the last child carries the collapse button.
		if (lastChildInGroup != flag) {
			lastChildInGroup = flag;
			if (lastChildInGroup) {
				// last children in the group show the collapse button and the bottom margin
				setIsChildListItem(true);
				collapseButtonLayout.setVisibility(View.VISIBLE);
				bottomMargin.setVisibility(View.VISIBLE);
			} else {
				collapseButtonLayout.setVisibility(View.GONE);
				bottomMargin.setVisibility(View.GONE);
			}
		}
	}

	public void setGroupPosition(int position) {
		groupPosition = position;
	}

	public int getGroupPosition() {
		return this.groupPosition;
	}

	public void setIsFirstOnTimeline(boolean flag) {
		if (firstOnTimeline != flag) {
			ensureTimelineViews();
			firstOnTimeline = flag;
			if (firstOnTimeline) {
				setIsChildListItem(false);
				// Clearing the segments above the point makes the line start at the first entry's
				// point instead of running off the top.
				topMarginLine.setBackgroundColor(0x00000000);
				timelineTop.setBackgroundColor(0x00000000);
			} else {
				// reset the background color
				topMarginLine.setBackgroundColor(timelineLineColor);
				timelineTop.setBackgroundColor(timelineLineColor);
			}
		}
	}

	public boolean isGroupHeader() {
		return groupHeader;
	}

	public void setIsGroupHeader(boolean flag) {
		// There is no change guard, so every call re-applies the visibility of the expand button
		// and the bottom margin.
		groupHeader = flag;
		if (groupHeader) {
			setIsChildListItem(false);
			// The expand button shows only while the group is collapsed; an expanded header passes
			// the margin to its children.
			if (!expanded) {
				expandButtonLayout.setVisibility(View.VISIBLE);
				bottomMargin.setVisibility(View.VISIBLE);
			} else {
				expandButtonLayout.setVisibility(View.GONE);
				bottomMargin.setVisibility(View.GONE);
			}
		} else {
			expandButtonLayout.setVisibility(View.GONE);
			// A non-header keeps its bottom margin unless it is a child row.
			if (isChildListItem()) {
				bottomMargin.setVisibility(View.GONE);
			} else {
				bottomMargin.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setIsExpanded(boolean flag) {
		// Calls are ignored unless this cell is a group header and the value actually changes.
		if (!isGroupHeader() || expanded == flag) {
			return;
		}
		expanded = flag;
		if (expanded) {
			setIsChildListItem(false);
			expandButtonLayout.setVisibility(View.GONE);
			bottomMargin.setVisibility(View.GONE);
		} else {
			expandButtonLayout.setVisibility(View.VISIBLE);
			bottomMargin.setVisibility(View.VISIBLE);
		}
	}

	public void setShowMoreText(int numOfStories) {
		// With the default pattern and 3 stories, the label is "3 more " followed by the plural
		// form the resources give for 3.
		String showMoreText = getSettings().getString("TimelineShowMoreText", "%1$s more %2$s");
		String stories = getResources().getQuantityString(R.plurals.timelineStory, numOfStories);
		expandButtonText.setText(String.format(showMoreText, numOfStories, stories));
	}

	/**
	 * ArrayList.add always returns true, and the same listener added twice is notified twice.
	 */
	public boolean addListener(TimelineListener listener) {
		return listeners.add(listener);
	}

	/**
	 * Every listener receives this cell's group position, in the order the listeners were added.
	 */
	protected void notifyExpand() {
		if (listeners.size() > 0) {
			for (int i=0; i<listeners.size(); i++) {
				listeners.get(i).onExpandGroup(groupPosition);
			}
		}
	}

	protected void notifyCollapse() {
		if (listeners.size() > 0) {
			for (int i=0; i<listeners.size(); i++) {
				listeners.get(i).onCollapseGroup(groupPosition);
			}
		}
	}

	protected void onContentClicked(ListCellContentView.PushState pushstate) {
        if (contentView.getPushState() == ListCellContentView.PushState.None) {
            // Push-notification and no-action items first show their content text in a dialog, and
            // then still dispatch if a URI is set.
            if (getActionType() == ContentAction.OpenPushNotification || getActionType() == ContentAction.NoActionType) {
	            PushNotificationDialog dialog = PushNotificationDialog.newInstance(row2.getText().toString());
	            dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "TimelinePushNotificationDialogFragment");
            }
            
            // Without a dispatch URI, only the dialog, if any, is shown.
            if (StringUtils.isNullOrEmpty(getDispatchUri())) {
                return;
            }
            // Spaces are removed only for parsing; the dispatched string keeps them.
            final Uri uri = Uri.parse(this.getDispatchUri().replace(" ", ""));
            ActionType aType;
            try {
                aType = ActionType.fromValue(Integer.parseInt(uri.getPathSegments().get(0)));
            } catch (NumberFormatException numberFormatException) {
                return;
            }
            switch (aType) {
                case OpenStoryView: {
                    String dispatchUri = this.getDispatchUri();
                    try {
                        // Every "}" is replaced by the URL-encoded cell JSON inserted as an
                        // "object" field, so a URI ending in {"id":1} becomes
                        // {"id":1,"object":"..."}; the encoding turns braces in the JSON into %7B
                        // and %7D.
                        dispatchUri = dispatchUri.replace("}", "," + "\"object\":" + "\"" + URLEncoder.encode(getJsonObject(), "UTF-8") + "\"" + "}");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (listeners.size() > 0) {
                        for (int i=0; i<listeners.size(); i++) {
                            listeners.get(i).onUriDispatch(dispatchUri);
                        }
                    }
                    break;
                }
                // Other action types forward the raw dispatch URI unchanged.
                default: {
                    if (listeners.size() > 0) {
                        for (int i=0; i<listeners.size(); i++) {
                            listeners.get(i).onUriDispatch(this.getDispatchUri());
                        }
                    }
                    break;
                }
            }
        } else if (contentView.getPushState() == ListCellContentView.PushState.Pushed) {
            // In the pushed state the tap shares the item: a fixed content URI with a JSON message
            // is built and dispatched to the listeners.
            StringBuilder eventSocialCaption = new StringBuilder();
            eventSocialCaption.append("content://com.crowdtorch.APP_NAME/22?json={\"message\":\"");
            // The message is the link when there is one, otherwise the title; push-notification
            // items use the content text, and events use the EventSocialCaption setting.
            switch (getActionType()) {
                case OpenSlideshow:
                case OpenVideo: {
                    if (getLink().length() > 0) {
                        eventSocialCaption.append(getLink());
                        break;
                    }
                    if (row1 != null) {
                        eventSocialCaption.append(row1.getText().toString());
                    }
                    break;
                }
                case OpenEvent: {
                    eventSocialCaption.append(getSettings().getString("EventSocialCaption", ""));
                    break;
                }
                case OpenStoryView: {
                    if (getLink().length() > 0) {
                        eventSocialCaption.append(getLink());
                        break;
                    }
                    if (row1 != null) {
                        eventSocialCaption.append(row1.getText().toString());
                    }
                    break;
                }
                case NoActionType:
                case OpenPushNotification: {
                    if (row2 != null) {
                        eventSocialCaption.append(row2.getText().toString());
                    }
                	break;
                }
                case OpenURL: {
                    if (getLink().length() > 0) {
                        eventSocialCaption.append(getLink());
                        break;
                    }
                    if (row1 != null) {
                        eventSocialCaption.append(row1.getText().toString());
                    }
                    break;
                }
                // Unlisted action types leave the message empty.
                default: {
                    break;
                }
            }
            // Closes the message string and adds five empty custom fields to finish the JSON
            // object.
            eventSocialCaption.append("\",\"custom1\":\"\",\"custom2\":\"\",\"custom3\":\"\",\"custom4\":\"\",\"custom5\":\"\"}");
            if (listeners.size() > 0) {
                for (int i=0; i<listeners.size(); i++) {
                    listeners.get(i).onUriDispatch(eventSocialCaption.toString());
                }
            }
		}
	}

	/**
	 * Receives expand and collapse requests with the group position, and URIs to open or share.
	 */
	public interface TimelineListener {
		public void onExpandGroup(int groupPosition);
		public void onCollapseGroup(int groupPosition);
		public void onUriDispatch(String uri);
	}
}
