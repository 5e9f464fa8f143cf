package radar.gps.free.gratis.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Fragment that shows a dialog supplied through {@link #setDialog(Dialog)}
 * 
 */
public class ErrorDialogFragment extends DialogFragment {
	
	private Dialog mDialog = null;	
	
	/**
	 * Must be called before the fragment is shown; otherwise onCreateDialog returns null.
	 */
	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		return mDialog;
	}
}
