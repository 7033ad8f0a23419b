package com.dradetia.hot97summerjam.photoflair.gesture;

import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks up to two pointers and turns their movement into drag, transform and reset notifications
 * for every registered listener.
 */
public class TouchGestureTracker {

    private List<Listener> listeners = new ArrayList<Listener>();
    private float firstX, firstY;
    private float secondX, secondY;
    private float midX,midY;
    private float startDistance;
    private float startAngle;
    /**
     * -1 means no pointer is being tracked; the secondary id uses the same marker.
     */
    private int primaryPointerId = -1;
    private int secondaryPointerId = -1;

    /**
     * Creates a tracker without listeners; add them with {@link #addListener(Listener)}.
     */
    public TouchGestureTracker() {}

    /**
     * Creates a tracker and adds the given listener to the
     * {@linkplain #addListener(Listener) list of listeners}.
     *
     * @param listener the listener to add to the list
     */
    public TouchGestureTracker(Listener listener) {
        this();
        addListener(listener);
    }

    /**
     * Accepts a {@link MotionEvent}.
     *
     * @param event the event instance to dispatch
     * @return always {@code true}
     */
    public boolean handleTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int pointerId = event.getPointerId(event.getActionIndex());
        // %1$s takes the action name and %2$s takes extra detail; every branch below must format
        // this exactly once before it is logged.
        String logString = "WS_%1$s  pointerID: " + pointerId + "  %2$s";
        String activeIds = "";

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                firstX = event.getX();
                firstY = event.getY();
                primaryPointerId = event.getPointerId(event.getActionIndex());
                logString = String.format(logString, "DOWN", activeIds);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // This is the second finger
                if (secondaryPointerId == -1) {
                    secondX = event.getX(event.getActionIndex());
                    secondY = event.getY(event.getActionIndex());

                    // The pivot is fixed when the second finger lands and is not moved by later
                    // MOVE events; for fingers at (100,100) and (300,200) it is (200,150).
                    midX = midpoint(secondX, firstX);
                    midY = midpoint(secondY, firstY);
                    secondaryPointerId = event.getPointerId(event.getActionIndex());

                    // The start distance is the base that toScale divides by, so two fingers
                    // landing on the same spot give a zero base and a scale that is infinite or
                    // NaN.
                    startDistance = distanceBetween(firstX, firstY, secondX, secondY);
                    startAngle = angleBetween(firstX, firstY, secondX, secondY);

                    //Set the pivot point coordinates to the midpoint between the two fingers
                    notifyDrag(startAngle, midX, midY);
                }
                logString = String.format(logString, "POINTER_DOWN", activeIds);
                break;
            case MotionEvent.ACTION_MOVE:
                String twofing = "";
                if (primaryPointerId != -1){
                    // MOVE can belong to primary or secondary pointer.
                    float thisX, thisY;
                    // Coordinates are read by pointer id rather than by index, because indices
                    // shift whenever a pointer goes up or down.
                    thisX = event.getX((event.findPointerIndex(primaryPointerId)));
                    thisY = event.getY((event.findPointerIndex(primaryPointerId)));

                    if (secondaryPointerId != -1) {
                        float posX = event.getX(event.findPointerIndex(secondaryPointerId));
                        float posY = event.getY(event.findPointerIndex(secondaryPointerId));

                        // The difference is not wrapped, so crossing the atan2 seam gives a jump
                        // of about 360, for example 179 to -179 gives -358 instead of 2.
                        float angleDiff = rotationDelta(startAngle, thisX, thisY, posX, posY);

                        float distance = distanceBetween(thisX, thisY, posX, posY);
                        float newScale = toScale(distance);

                        notifyTransform(newScale, angleDiff, midX, midY);

                        // Only the primary finger's position is copied here; secondX and secondY
                        // do not follow the secondary finger during the move.
                        secondX = thisX;
                        secondY = thisY;
                        twofing = "MOVE (two finger)";
                    }

                    // The primary position is written after the two-finger step, so that step
                    // always reads this event's coordinates.
                    firstX = thisX;
                    firstY = thisY;
                }
                logString = String.format(logString, TextUtils.isEmpty(twofing) ? "MOVE (one finger)" : twofing, activeIds);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerId == primaryPointerId) {
                    //The primary finger was removed

                    //Have the secondary finger take over
                    primaryPointerId = secondaryPointerId;
                    firstX = secondX;
                    firstY = secondY;
                    secondaryPointerId = -1;
                    // A reset is sent whenever one of the two tracked fingers lifts, so a
                    // transform always ends with onReset.
                    notifyReset();
                } else if(pointerId == secondaryPointerId){
                    //The secondary finger was removed
                    secondaryPointerId = -1;
                    notifyReset();
                }
                logString = String.format(logString, "POINTER_UP", activeIds);
                break;
            case MotionEvent.ACTION_UP:
                // The secondary id is not cleared here, since a POINTER_UP for that finger
                // normally arrives first.
                primaryPointerId = -1;
                logString = String.format(logString, "UP",activeIds);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel clears both pointers, so the next DOWN starts from an empty state.
                primaryPointerId = -1;
                secondaryPointerId = -1;
                logString = String.format(logString, "CANCEL", activeIds);
                break;
            default:
                logString = String.format(logString, "???","MotionEvent: "+action+"  masked: "+(action & MotionEvent.ACTION_MASK));
                break;
        }

        Log.d("TouchListeners", logString);
        return true;
    }

    /** Calculate the mid point of the first two fingers */
    private float midpoint(float point1, float point2) {
        float midpoint = (point1 + point2) / 2;
        return midpoint;
    }

    private float distanceBetween(float x1, float y1, float x2, float y2){
        //Pythagoras
        float dx = (x1 - x2);
        float dy = (y1 - y2);
        float distSquared = dx*dx + dy*dy;
        return (float) Math.sqrt(distSquared);
    }

    /**
     * The result is in degrees within (-180, 180], measured from the first point to the second;
     * for points (0,0) and (0,10) it is 90.
     */
    private float angleBetween(float centerX, float centerY, float anotherX,
                               float anotherY) {
        return (float) Math.toDegrees((float) Math.atan2(anotherY - centerY, anotherX
                - centerX));
    }

    /** Calculate the degree to be rotated by */
    private float rotationDelta(float startAngle, float thisX, float thisY,
                                float anotherX, float anotherY) {
        float currentAngle = angleBetween(thisX, thisY, anotherX, anotherY);
        return currentAngle - startAngle;
    }

    /** Calculates a scale factor relative to the start distance */
    private float toScale(float currentDistance) {
        // The result is 1.0 when the fingers are as far apart as they started, above 1 when they
        // spread and below 1 when they pinch.
        return currentDistance / startDistance;
    }

    public void notifyDrag(float angle, float pivotx, float pivoty){
        // Listeners are called in the order they were added.
        for (int i = 0; i < listeners.size(); i++){
            Listener listener = listeners.get(i);
            listener.onDrag(angle, pivotx, pivoty);
        }
    }

    public void notifyTransform(float scale, float angle, float pivotx, float pivoty){
        for (int i = 0; i < listeners.size(); i++){
            Listener listener = listeners.get(i);
            listener.onTransform(scale, angle, pivotx, pivoty);
        }
    }

    public void notifyReset(){
        for (int i = 0; i < listeners.size(); i++) {
            Listener listener = listeners.get(i);
            listener.onReset();
        }
    }

    public boolean addListener(Listener listener) {
        return this.listeners.add(listener);
    }

    public static interface Listener {

        /**
         * Second pointer down notification.
         * @param angle angle between the two pointers in degrees, as returned by atan2.
         *
         */
        void onDrag(float angle, float pivotx, float pivoty);

         /**
         * Scale and rotate notification.
         * @param scaleFactor scale factor
         * @param angle change of the angle between the two pointers in degrees.
         *
         */
        void onTransform(float scaleFactor, float angle, float pivotx, float pivoty);

        /**
         * Reset notification.
         */
        void onReset();
    }

}
