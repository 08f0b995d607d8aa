/*
 * Runs caller-supplied work as an AsyncTask: backgroundTask on a worker thread, then
 * postExecuteTask on the UI thread once it ends. Inside the background work, postProgress records
 * a value and a step code and publishes both, and onProgressUpdate hands them to the delegate on
 * the UI thread.
 */
package com.privezo.alto;

import android.os.AsyncTask;

public class AltoAction extends AsyncTask<Void, Float, Void> {
    public AltoActionDelegate delegate;
    public Object auxObject;
    public float  progress;
    public int    progressStepCode;
    public boolean success;

    public Runnable backgroundTask, postExecuteTask;

    @Override
    protected Void doInBackground(Void... aVoid) {
        if (backgroundTask != null) backgroundTask.run();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (postExecuteTask != null) postExecuteTask.run();
    }

    @Override protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread. The value and the step code are the ones published together.
        if (delegate != null) delegate.altoActionDidProgress(this, values[0], values[1].intValue());
    }

    public void postProgress(float value, int stepCode) {
        progressStepCode = stepCode;
        progress = value;
        // The step code travels as the second float so one update carries both values, and
        // onProgressUpdate turns it back into an int with intValue.
        publishProgress(value, (float) stepCode);
    }

    //    Getters
    public boolean isRunning() {
        return (this.getStatus() == Status.RUNNING);
    }

    public interface AltoActionDelegate {
        void altoActionDidProgress(AltoAction action, float progress, int stepCode);
    }

}
