/*
 * Runs a public method of a weakly held target off the UI thread, then passes its result to a
 * second public method on the UI thread. Both methods are found by name through reflection:
 * execute gets {work method name, callback method name, Object[] arguments}, the work method takes
 * that Object[], and the callback takes (Object[] arguments, Object result).
 */
package com.example.am.utility;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class Async<T> extends AsyncTask<Object, Void, Object[]>{
    private final WeakReference<T> activityReference;

    //only retain a weak reference to the activity
    public Async(T context){
        activityReference = new WeakReference<T>(context);
    }

    @Override
    protected Object[] doInBackground(Object... params){
        T activity = activityReference.get();
        // Slot 0 carries the callback name and slot 1 the arguments to onPostExecute. Slot 2 stays
        // null when the task is cancelled or the call throws.
        Object[] arr = new Object[3];

        arr[0] = params[1];
        arr[1] = params[2];

        if(isCancelled() == false){
            try{
                Method method = activity.getClass().getMethod((String)params[0], new Class[]{Object[].class});
                arr[2] = method.invoke(activity, params[2]);
            }
            catch(Throwable throwable){
                Utility.setException(throwable);
            }
        }

        return arr;
    }

    @Override
    protected void onPostExecute(Object[] results){
        T activity = activityReference.get();
        if(activity != null){
            try{
                Method method = activity.getClass().getMethod((String)results[0], new Class[]{Object[].class, Object.class});
                method.invoke(activity, results[1], results[2]);
            }
            catch(Throwable throwable){
                Utility.setException(throwable);
            }
        }
    }
};
