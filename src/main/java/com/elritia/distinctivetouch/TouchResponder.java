/*
 * Forwards touch input from the app's main content view to native code. Setup finds the current
 * activity by reflection on the UnityPlayer class and attaches one shared listener to the first
 * child of its content view. Down, up and cancel actions each send one event for the pointer that
 * changed. Move actions send either one point per pointer or, when the event carries history, a
 * batch of points per pointer through reusable static buffers. SetEnable switches forwarding off
 * and on without removing the listener.
 */
package com.elritia.distinctivetouch;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public class TouchResponder
{
	/**
	 * Phases reach native code as ordinals (Invalid 0 through Up 5), so reordering or inserting
	 * constants changes the numbers native code receives.
	 */
	private enum TouchPhase
	{
		Invalid, Cancel, Down, Move, Stationary, Up
	}

    /**
     * Checked at the start of each touch; while false the listener returns at once and native code
     * gets nothing.
     */
    private static boolean _enabled = true;

    /**
     * Scratch buffers for batched moves, grown only when a batch needs more room and otherwise
     * reused; they can be longer than the batch, which is why the count is passed with them.
     */
    private static float[] _xPoints = null;
    private static float[] _yPoints = null;
    private static long[] _times = null;

	private static native void AddPointerEvent(int pointerId, int phase, float x, float y, long eventTime);
    private static native void AddPointerMovements(int pointerId, int count, float[] xPoints, float[] yPoints, long[] times);

	private static View.OnTouchListener _onTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
		    // Sanity checks.
            if (!_enabled) return false;

			// Get the basic event details.
			int pointerIndex = event.getActionIndex();
			int action = event.getActionMasked();
			int pointerId = event.getPointerId(pointerIndex);
			int pointerCount = event.getPointerCount();
			int height = v.getHeight();
			long eventTime = event.getEventTime();

            float x = event.getX(pointerIndex);
            // Y is flipped so the origin is at the bottom of the view: with a height of 1920 and a
            // raw Y of 100, native code gets 1820.
            float y = height - event.getY(pointerIndex);

            switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					{
						AddPointerEvent(pointerId, TouchPhase.Down.ordinal(), x, y, eventTime);
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					{
						AddPointerEvent(pointerId, TouchPhase.Up.ordinal(), x, y, eventTime);
					}
					break;

				case MotionEvent.ACTION_MOVE:
                {
                    // Without history, only the current position of every pointer is sent, one
                    // event each, all with the same event time.
                    if (event.getHistorySize() == 0)
                    {
                        for (int i = 0; i < pointerCount; i++)
                        {
                            x = event.getX(i);
                            y = height - event.getY(i);

                            AddPointerEvent(event.getPointerId(i), TouchPhase.Move.ordinal(), x, y, eventTime);
                        }
                    }
                    else
                    {
                        // Unpack All Historical Points
                        int samples = event.getHistorySize();
                        // One extra frame holds the current position after the historical ones: 3
                        // samples give 4 frames, with indices 0 to 2 historical and index 3
                        // current.
                        int frames = samples + 1;

                        if ((_xPoints == null) || (_xPoints.length < frames)) _xPoints = new float[frames];
                        if ((_yPoints == null) || (_yPoints.length < frames)) _yPoints = new float[frames];
                        if ((_times == null) || (_times.length < frames)) _times = new long[frames];

                        for (int pIndex = 0; pIndex < pointerCount; pIndex++)
                        {
                            for (int hIndex = 0; hIndex < samples; hIndex++)
                            {
                                x = event.getHistoricalX(pIndex, hIndex);
                                y = height - event.getHistoricalY(pIndex, hIndex);

                                _xPoints[hIndex] = x;
                                _yPoints[hIndex] = y;
                                _times[hIndex] = event.getHistoricalEventTime(hIndex);
                            }

                            x = event.getX(pIndex);
                            y = height - event.getY(pIndex);

                            _xPoints[samples] = x;
                            _yPoints[samples] = y;
                            _times[samples] = eventTime;

                            // The buffers are overwritten for the next pointer, so each call
                            // carries the points of one pointer, in time order.
                            AddPointerMovements(event.getPointerId(pIndex), frames, _xPoints, _yPoints, _times);
                        }
                    }
                }
                break;

				case MotionEvent.ACTION_CANCEL:
					{
						AddPointerEvent(pointerId, TouchPhase.Cancel.ordinal(), x, y, eventTime);
					}
					break;
			}

			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false;
		}
	};

	/**
	 * Returns 0 when the lookup succeeds, even if no activity is current and nothing gets hooked;
	 * each lookup failure is logged and mapped to its own code from -101 to -104.
	 */
	public static int Setup()
	{
		try
		{
			Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			Field activityField = unityPlayerClass.getField("currentActivity");
			// currentActivity is read as a static field, so the object passed to get is ignored.
			Activity activity = (Activity)activityField.get(unityPlayerClass);
			if (activity != null)
			{
				HookUpToActivity(activity);
			}
            return 0;
		}
		catch (ClassNotFoundException e)
		{
			Log.e("TouchResponder", "Could not find the 'com.unity3d.player.UnityPlayer' class.");
			Log.e("TouchResponder", Log.getStackTraceString(e));
            return -101;
		}
		catch (NoSuchFieldException e)
		{
			Log.e("TouchResponder", "Could not find the 'currentActivity' field on the 'com.unity3d.player.UnityPlayer' class.");
			Log.e("TouchResponder", Log.getStackTraceString(e));
            return -102;
		}
		catch (IllegalAccessException e)
		{
			Log.e("TouchResponder", "Could not access the 'currentActivity' value on the 'com.unity3d.player.UnityPlayer' class.");
			Log.e("TouchResponder", Log.getStackTraceString(e));
            return -103;
		}
		catch (Exception e)
		{
			Log.e("TouchResponder", "A general exception occurred while trying to discover the 'com.unity3d.player.UnityPlayer' class.");
			Log.e("TouchResponder", Log.getStackTraceString(e));
            return -104;
		}
	}

    public static void SetEnable(boolean bEnabled)
    {
        _enabled = bEnabled;
    }

	private static void HookUpToActivity(Activity activity)
	{
		ViewGroup vg = activity.findViewById(android.R.id.content);
		View v = vg.getChildAt(0);
		// A view holds a single touch listener, so this replaces any listener it already had; the
		// content view needs at least one child.
		v.setOnTouchListener(_onTouchListener);
	}
}
