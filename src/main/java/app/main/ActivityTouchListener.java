/*
 * Marks a user gesture on the activity's native controller when each touch starts, and returns
 * false so the view still handles the touch as usual.
 */
package app.main;

import android.view.MotionEvent;
import android.view.View;

public final class ActivityTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public ActivityTouchListener(MainActivity activity){this.activity=activity;}
    @Override public final boolean onTouch(View v,MotionEvent event){ if(event.getAction()==MotionEvent.ACTION_DOWN) activity.nativeController.markUserGesture(); return false; }
}
