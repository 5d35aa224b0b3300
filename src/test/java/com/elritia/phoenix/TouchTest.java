/*
 * Checks that touches on the Unity view reach native code as AddPointerEvent and
 * AddPointerMovements calls, with y flipped against the view height, and that
 * TouchResponder.SetEnable(false) stops them. tearDown switches touch back on so the disabled
 * state does not carry into later tests in the same JVM.
 */
package com.elritia.phoenix;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elritia.distinctivetouch.TouchResponder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elritia.phoenix.NativeShadows.CALLS;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TouchTest
{
    @After
    public void tearDown()
    {
        TouchResponder.SetEnable(true);
    }

    @Test
    public void touchesOnTheUnityViewReachNativeCodeWithYFlipped()
    {
        PhoenixUnityActivity activity = Host.launch();
        assertEquals(0, TouchResponder.Setup());
        View view = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        // The flip uses the height 1000: y 100 becomes 1000 - 100 = 900.
        view.layout(0, 0, 500, 1000);

        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 10f, 100f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 101, MotionEvent.ACTION_UP, 11f, 101f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 102, MotionEvent.ACTION_CANCEL, 12f, 102f, 0));
        // Fields are pointer id, action code, x, flipped y and event time. DOWN gives 2, UP gives
        // 5 and CANCEL gives 1.
        assertEquals("AddPointerEvent:0,2,10.0,900.0,100", CALLS.get(CALLS.size() - 3));
        assertEquals("AddPointerEvent:0,5,11.0,899.0,101", CALLS.get(CALLS.size() - 2));
        assertEquals("AddPointerEvent:0,1,12.0,898.0,102", CALLS.get(CALLS.size() - 1));

        MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
        first.x = 20f;
        first.y = 200f;
        MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
        second.x = 30f;
        second.y = 300f;
        MotionEvent twoPointers = MotionEvent.obtain(0, 110, MotionEvent.ACTION_MOVE, 2, new int[] {0, 1}, new MotionEvent.PointerCoords[] {first, second}, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(twoPointers);
        // Each pointer of a move gets its own call with action 3.
        assertEquals("AddPointerEvent:0,3,20.0,800.0,110", CALLS.get(CALLS.size() - 2));
        assertEquals("AddPointerEvent:1,3,30.0,700.0,110", CALLS.get(CALLS.size() - 1));

        MotionEvent history = MotionEvent.obtain(0, 120, MotionEvent.ACTION_MOVE, 40f, 400f, 0);
        history.addBatch(125, 50f, 500f, 1f, 1f, 0);
        history.addBatch(130, 60f, 600f, 1f, 1f, 0);
        view.dispatchTouchEvent(history);
        // One call carries the two history samples and the current one, oldest first: y 400, 500
        // and 600 flip to 600, 500 and 400.
        assertEquals("AddPointerMovements:0,3,[40.0, 50.0, 60.0],[600.0, 500.0, 400.0],[120, 125, 130]", CALLS.get(CALLS.size() - 1));

        int sent = CALLS.size();
        TouchResponder.SetEnable(false);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 140, MotionEvent.ACTION_DOWN, 10f, 100f, 0));
        // Once touch is disabled, no call is recorded.
        assertEquals(sent, CALLS.size());
    }
}
