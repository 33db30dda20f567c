/*
 * Runs one background thread that keeps a list of delayed tasks sorted by due time and hands each
 * one to its activity's UI thread once that time arrives. Callers get the thread through getThread
 * and queue work with runOnUiThread, which sorts the list and wakes the loop. The loop runs every
 * due task, then waits until the next one is due, or ten seconds when the list is empty. All list
 * access synchronizes on the thread object.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DarkThread extends Thread {
    private static DarkThread instance=null;
    /**
     * Wait in milliseconds when no task is queued; a new task cuts it short through notifyAll.
     */
    private static final long IDLE=10000;

    List<DelayedUITask> uiTasks = new LinkedList<DelayedUITask>();
    
    private DarkThread() {
    }
    
    public static DarkThread getThread() {
        // A thread that has ended is replaced by a new, started one, so callers always get a
        // running loop.
        if (instance==null || !instance.isAlive()) {
            instance=new DarkThread();
            instance.start();
        }
        return instance;
    }

    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    public void run() {
        while (true) {
            try {
                long t;
                synchronized(this){
                    t=work();
                    // wait releases the lock, so runOnUiThread can add a task meanwhile, and its
                    // notifyAll ends the wait early when that task is due sooner than t.
                    wait(t);
                }
            }
            catch (Exception e) {
                // The error is printed and the loop goes on, so the thread keeps serving later
                // tasks.
                System.err.println("DarkThread: " + e.getLocalizedMessage());
            }
        }
    }
    
    private synchronized long work() {
        return handleUITasks();
    }

    // Runs all due tasks and returns how long to wait until the next one.
    private synchronized long handleUITasks() {
        DelayedUITask dut=null;
        while ( (dut=getNextUITask()) !=null) {
            // The list is kept sorted, so if the first task is not due, none are. The clock is
            // read once: a second read could give 0, which wait takes as waiting for ever.
            long t = dut.time - now();
            if (t > 0) 
                return t;
            dut.run();
            uiTasks.remove(0);
        }
        return IDLE;
    }

    private synchronized DelayedUITask getNextUITask() {
        return uiTasks.isEmpty()?null:uiTasks.get(0);
    }
    
    private long now() {
        return (new Date()).getTime();
    }
    
    public synchronized void runOnUiThread(Activity activity,Runnable r,long timeout) {
        // The due time is absolute: a timeout of 500 at now 1000 gives 1500.
        DelayedUITask dut=new DelayedUITask(activity,now()+timeout,r);
        uiTasks.add(dut);
        Collections.sort(uiTasks);
        this.notifyAll();
    }
    
    class DelayedUITask implements Comparable<DelayedUITask> {
        Activity activity;
        long time;
        Runnable runnable;
        DelayedUITask(Activity activity,long time,Runnable r) {
            this.activity=activity;
            this.time=time;
            this.runnable=r;
        }
        public int compareTo(DelayedUITask another) {
            // Orders tasks by due time, earliest first, which handleUITasks relies on.
            return (int)(time-another.time);
        }
        public void run() {
            if (runnable!=null)
                activity.runOnUiThread(runnable);
        }
    }
    
    
}
