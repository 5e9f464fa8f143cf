/*
 * Runs a subclass's background work as an AsyncTask, optionally behind a modal progress dialog,
 * and reports the outcome to listeners on the UI thread. doInBackground wraps
 * doInBackgroundCustom, turning any exception into the errorOcurred flag and a null result.
 * onPostExecute dismisses the dialog and then calls either the error listener with errorMsg or the
 * result listener, never both. The dialog message and showDialog only take effect if set before
 * execute, since onPreExecute reads them.
 */
package radar.gps.free.gratis.moreapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import radares.moviles.fijos.gratis.R;

public abstract class BaseCustomLoaderTask<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {

	private final String TAG = "CustomLoaderTask";
	protected Context context;
	private boolean errorOcurred;
	private boolean showDialog;

	private String dialogMessage;
	private String errorMsg;

	protected ProgressDialog progressDialog;

	protected OnLoaderErrorListener onLoaderErrorListener;
	protected OnOperationPerformedListener<Result> onOperationPerformedListener;

	public interface OnLoaderErrorListener {
		public void onLoaderError(String msg);
	}

	public interface OnOperationPerformedListener<Result> {
		public void onOperationPerformed(Result result);
	}

	public void setOnLoaderErrorListener(
			OnLoaderErrorListener onLoaderErrorListener) {
		this.onLoaderErrorListener = onLoaderErrorListener;
	}

	public void setOnOperationPerformedListener(
			OnOperationPerformedListener<Result> onOperationPerformedListener) {
		this.onOperationPerformedListener = onOperationPerformedListener;
	}

	/**
	 * Loads the default dialog text and error text from resources, so a task reports a generic
	 * message unless a subclass or caller replaces it.
	 */
	public BaseCustomLoaderTask(Context context) {
		this.context = context;
		dialogMessage = this.context
				.getString(R.string.async_loading_apps);
		errorMsg = this.context
				.getString(R.string.error_loading_data);
		showDialog = true;
	}

	@Override
	protected void onPreExecute() {
		// A task cancelled before it starts shows no dialog.
		if (!isCancelled()) {
			if (showDialog)
				progressDialog = ProgressDialog.show(context, null,
						dialogMessage, true);
		}
	}

	@Override
	protected void onCancelled() {
		cancelProgressDialog();
	}
	
	protected abstract Result doInBackgroundCustom(Params... params)
			throws Exception;

	@Override
	protected Result doInBackground(Params... params) {
		Result result = null;

		try {
			result = doInBackgroundCustom(params);
		} catch (Exception e) {
			// Only the flag is set here, so errorMsg stays as the default or whatever a
			// notifyErrorOcurred overload stored earlier in doInBackgroundCustom.
			notifyErrorOcurred();
			Log.e(TAG, e.toString());
		}
		Log.e("elKsa" , "Finished super.doInBackground");
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
		
		cancelProgressDialog();
		
		Log.e("elKsa" , "Starting onPostExecuted");
		
		// A subclass that flagged an error but still returned a value gets only the error
		// callback, and its result is dropped.
		if (errorOcurred) {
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
	 * Exceptions from dismiss are swallowed, for example when the dialog's window is already gone
	 * by the time the task ends.
	 */
	private void cancelProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Logs under the caller-supplied tag when asked, then flags the error and replaces the message
	 * reported in onPostExecute.
	 */
	protected void notifyErrorOcurred(int errorMsgRes, Exception e,
			boolean log, String TAG) {
		if (log) {
			Log.e(TAG, e.toString());
		}
		errorOcurred = true;
		errorMsg = context.getString(errorMsgRes);
	}
	
	protected void notifyErrorOcurred(int errorMsgRes) {		
		errorOcurred = true;
		errorMsg = context.getString(errorMsgRes);
	}

	
	protected void notifyErrorOcurred() {		
		errorOcurred = true;
	}

	public void setDialogMessage(int dialogMessage) {
		this.dialogMessage = context.getString(dialogMessage);
	}

	public void setErrorMsg(Integer errorMsg) {
		this.errorMsg = context.getString(errorMsg);
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

}
