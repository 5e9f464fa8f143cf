/*
 * Builds a confirm dialog with an icon, title, message and OK/Cancel buttons from the arguments
 * stored by newInstance, and forwards each button press to an optional listener.
 */
package radar.gps.free.gratis.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import radar.gps.free.gratis.events.OnAcceptDialogListener;
import radar.gps.free.gratis.events.OnCancelDialogListener;

public class InfoDialogFragment extends DialogFragment {
	public static final String PARAM_TITLE = "param_dialog_title";
	public static final String PARAM_MESSAGE = "param_dialog_message";
	public static final String PARAM_ICON = "param_dialog_icon";
	
	private String title,message;
	private int icon;
        
    /**
     * The listeners live in plain fields, not in the arguments, so a fragment the system recreates
     * has none and its buttons only close the dialog.
     */
    private OnCancelDialogListener onCancelDialogListner;
    private OnAcceptDialogListener onAcceptDialogListener;
    
    public void setOnCancelDialogListner(OnCancelDialogListener onCancelDialogListner) {
		this.onCancelDialogListner = onCancelDialogListner;
	}
    
    public void setOnAcceptDialogListener(OnAcceptDialogListener onAcceptDialogListener) {
		this.onAcceptDialogListener = onAcceptDialogListener;
	}
    
    /**
     * The values go into the arguments Bundle so they survive recreation of the fragment, unlike
     * the listeners.
     */
    public static InfoDialogFragment newInstance(String title, String message, int icon) {
    	InfoDialogFragment result = new InfoDialogFragment();
    	
    	Bundle args = new Bundle();
    	args.putString(PARAM_TITLE, title);
    	args.putString(PARAM_MESSAGE, message);
    	args.putInt(PARAM_ICON, icon);
    	
    	result.setArguments(args);
    	return result;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments, as when the fragment is created through the default constructor, the
		// title and message fall back to empty text and the icon to 0, which shows no icon.
		title   = getArguments() != null ? getArguments().getString(PARAM_TITLE) : "";
		message = getArguments() != null ? getArguments().getString(PARAM_MESSAGE) : "";
		icon    = getArguments() != null ? getArguments().getInt(PARAM_ICON) : 0;
		
		return new AlertDialog.Builder(getActivity())
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The null checks let either button work with no listener set; the
                                // dialog closes after the click in both cases.
                                if(onAcceptDialogListener!=null)
                                	onAcceptDialogListener.onAcceptDialog();
                            }
                        }
                )
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	if(onCancelDialogListner!=null)
                            		onCancelDialogListner.onCancelDialog();
                            }
                        }
                )
                .create();
	}	
}
