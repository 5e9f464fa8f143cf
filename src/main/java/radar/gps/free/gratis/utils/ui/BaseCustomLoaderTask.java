package radar.gps.free.gratis.utils.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * This class provides a basic implementation for AsyncTask that
 * should be extended. It provides simple mechanisms to handle
 * errors.
 */
public abstract class BaseCustomLoaderTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    private final String TAG = "k.tutorials.lib.utils.CustomLoaderTask";

    protected Context context;
    protected OnLoaderErrorListener onLoaderErrorListener;
    protected OnOperationPerformedListener<Result> onOperationPerformedListener;
    private String dialogMessage;
    private ProgressDialog progressDialog;
    private String errorMsg;
    private boolean errorOcurred;
    private boolean showDialog;

    /**
     * Creates the instance of the <code>BaseCustomLoaderTask</code>
     *
     * @param context       The context of the activity that creates this instance
     */
    public BaseCustomLoaderTask(Context context) {
        this.context = context;
        this.dialogMessage = "";
        this.errorMsg = "";
        this.showDialog = true;
    }

    public void setOnLoaderErrorListener(
            OnLoaderErrorListener onLoaderErrorListener) {
        this.onLoaderErrorListener = onLoaderErrorListener;
    }

    public void setOnOperationPerformedListener(
            OnOperationPerformedListener<Result> onOperationPerformedListener) {
        this.onOperationPerformedListener = onOperationPerformedListener;
    }

    @Override
    protected void onPreExecute() {
        // A task cancelled before it starts never shows the dialog; with showDialog false,
        // progressDialog stays null.
        if (!isCancelled() && showDialog) {
            progressDialog = ProgressDialog.show(context, null, dialogMessage,
                    true);
        }
    }

    @Override
    protected void onCancelled() {
        // onPostExecute is not called after cancellation, so this is the only place the dialog is
        // closed in that case.
        cancelProgressDialog();
    }

    /*
     * Performs the hook defined by doInBackgroundCustom. This method
     * implements the try...catch structure to perform the basic error handling
     * independently of the doInBackgroundCustom implementation.
     */
    @Override
    protected Result doInBackground(Params... params) {
        // Stays null when the hook throws, so onPostExecute always gets null on failure and the
        // error flag decides which listener runs.
        Result result = null;
        try {
            result = doInBackgroundCustom(params);

        } catch (Exception e) {
            // Only the flag is set here, so errorMsg keeps whatever setErrorMsg stored, or "" from
            // the constructor when nothing was set.
            notifyErrorOcurred();
            Log.e(TAG, e.toString());
        }

        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // The dialog is dismissed before any listener runs, on success and on error alike.
        cancelProgressDialog();

        // Errors win: once any notifyErrorOcurred overload has run, the success listener is
        // skipped even if a result was returned.
        if (errorOcurred) {
            // Either listener may be null; the outcome is then dropped without notice.
            if (onLoaderErrorListener != null) {
                onLoaderErrorListener.onLoaderError(errorMsg);
            }

        } else {
            if (onOperationPerformedListener != null) {
                onOperationPerformedListener.onOperationPerformed(result);
            }
        }
    }

    /**
     * Safe to call when no dialog was shown; dismiss errors are swallowed so teardown never
     * throws.
     */
    private void cancelProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();

            } catch (Exception e) {
                // Dismiss failures are ignored
            }
        }
    }

    /**
     * This hook should be implemented by the subclasses and will return the
     * result of the task
     *
     * @return The result of performing the action represented by this task
     */
    protected abstract Result doInBackgroundCustom(Params... params) throws Exception;

    /**
     * This method wraps the notification of an error to the callback methods
     * defined by the user
     *
     * @param errorMsgRes ID of the string to display in the callback
     * @param exception   Instance of the exception
     * @param log         if pass true, prints the exception to log
     * @param tag         iff log is true, uses this tag during log
     */
    protected void notifyErrorOcurred(int errorMsgRes, Exception exception,
                                      boolean log, String tag) {

        // With log true, a null exception makes the log call throw.
        if (log) {
            Log.e(tag, exception.toString());
        }

        errorOcurred = true;
        // The resource lookup runs on the calling thread, which is the background thread when
        // called from doInBackgroundCustom.
        errorMsg = context.getString(errorMsgRes);
    }

    /**
     * This method wraps the notification of an error to the callback methods
     * defined by the user
     *
     * @param errorMsgRes the string's resource ID to display
     */
    protected void notifyErrorOcurred(int errorMsgRes) {
        errorOcurred = true;
        errorMsg = context.getString(errorMsgRes);
    }

    /**
     * This method wraps the notification of an error to the callback methods
     * defined by the user
     */
    protected void notifyErrorOcurred() {
        errorOcurred = true;
    }

    public void setDialogMessage(int dialogMessageRes) {
        // Takes effect only if called before execute, since the dialog is built in onPreExecute.
        dialogMessage = context.getString(dialogMessageRes);
    }

    public void setErrorMsg(Integer errorMsgRes) {
        errorMsg = context.getString(errorMsgRes);
    }

    /**
     * When pass true, prints the loading dialog while task's operation is
     * running
     */
    public void setShowDialog(boolean showDialog) {
        // Must be set before execute to have any effect.
        this.showDialog = showDialog;
    }

    /**
     * This callback must be implemented by the classes that use this task
     */
    public interface OnLoaderErrorListener {
        public void onLoaderError(String errorMessage);
    }

    /**
     * This callback must be implemented by the classes that use this task
     */
    public interface OnOperationPerformedListener<Result> {
        public void onOperationPerformed(Result result);
    }
}
