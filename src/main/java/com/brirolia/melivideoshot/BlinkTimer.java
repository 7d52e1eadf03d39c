/*
 * Repeats a task on the main thread every 500 ms between start and stop. Each tick posts the next
 * one only while running is still set, so stop works whether it is called from outside or from
 * inside the task.
 */
package com.brirolia.melivideoshot;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval, for example to blink a view, until stopped.
 */
public class BlinkTimer
{
    /**
     * The interval between two ticks, in milliseconds.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * A single Runnable instance is posted each time, so removeCallbacks in stop can find and
     * remove it.
     */
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // A tick already posted when stop ran without being removed sees false here and does
            // nothing.
            if (!running)
                return;
            task.run();
            // The task may have stopped the timer.
            if (running)
                handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    /**
     * Creates a stopped timer.
     *
     * @param task The task run on the main thread at each tick
     */
    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    /**
     * Starts the ticks; the first one comes after one interval. Starting a running timer does
     * nothing.
     */
    public void start()
    {
        if (running)
            return;
        running = true;
        // Posting with a delay instead of running at once puts the first tick one interval after
        // start.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /**
     * Stops the ticks.
     */
    public void stop()
    {
        running = false;
        // Removes a tick that is waiting; a tick already running is stopped by the running check.
        handler.removeCallbacks(tick);
    }
}
