/*
 * Turns touch gestures into app-wide broadcasts, to be fed from a GestureDetector built with this
 * listener. A confirmed single tap and each fling send an Intent through the stored Context, while
 * double tap and long press are only logged. The handlers that return true tell the detector that
 * the event was consumed.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.build.model.DeviceState;

/*
*
* Android 在 都实现了 GestureDetector.OnGestureListener 接口之外，
* 还实现了一个 GestureDetector.SimpleOnGestureListener 。
* SimpleOnGestureListener 不是对空间原有方法的封装，只不过实现了
*  OnDoubleTapListener，OnGestureListener，OnContextClickListener 三个接口，
*  但是其中方法都是空方法，以便子类可以进行重写。
 */

public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public Context context;
    public GestureListener(Context context) {
        this.context = context;
    }


    @Override
    public boolean onDoubleTap(MotionEvent e) {
        //双击
        DeviceState.log("double");
        return true;
    }

    /**
     * Fires only once the detector knows no second tap follows, so a double tap never also sends
     * the show broadcast.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Intent intent = new Intent("com.tormelia.meeting.CLICK_SHOW");
        context.sendBroadcast(intent);
        return true;
    }
    /**
     * Returning true consumes scrolls without acting on them; only the fling at the end of a drag
     * is turned into a direction.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        Intent intent = null;
        if (e1 != null && e2 != null) {
            // The axis with the larger absolute travel wins: from (100,50) to (20,60), dx is 80
            // and dy is 10, so the fling is horizontal, and since the start x exceeds the end x
            // the LEFT action is sent.
            if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                // 水平滑动
                if (e1.getX() > e2.getX()) {
                    // 从右到左
                    intent = new Intent("com.tormelia.meeting.LEFT");
                    context.sendBroadcast(intent);
                } else {
                    // 从左到右
                    intent = new Intent("com.tormelia.meeting.RIGHT");
                    context.sendBroadcast(intent);
                }
            } else {
                // 竖直滑动
                if (e1.getY() > e2.getY()) {
                    // 由下到上
                    intent = new Intent("com.tormelia.meeting.UP");
                    context.sendBroadcast(intent);
                } else {
                    // 由上到下
                    intent = new Intent("com.tormelia.meeting.DOWN");
                    context.sendBroadcast(intent);
                }
            }

        } else {
            // With no start or end event, the signed velocities are compared instead: velocityX
            // -500 and velocityY 200 gives DOWN, and any fling never yields LEFT or RIGHT here.
            if (velocityX > velocityY) {
                // 由下到上
                intent = new Intent("com.tormelia.meeting.UP");
                context.sendBroadcast(intent);
            } else {
                // 由上到下
                intent = new Intent("com.tormelia.meeting.DOWN");
                context.sendBroadcast(intent);
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        DeviceState.log("long");
    }


}
