/*
 * Offers the available country updates as a multiple-choice list and reports which ones were
 * ticked. The caller supplies the update list and listeners before showing it. Labels and
 * checkboxes follow the list's index order, so a checked position maps straight back to its
 * UpdateItem. OK passes the ticked items, possibly none, and Cancel calls the cancel listener.
 */
package radar.gps.free.gratis.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import radar.gps.free.gratis.events.OnCancelDialogListener;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.preferences.SystemConfiguration;

import radares.moviles.fijos.gratis.R;

public class UpdateListDialogFragment extends DialogFragment{
	
	private String[] strUpdates;
	private ListView lvCountries;
	private ArrayList<UpdateItem> availableUpdates;
	private OnUpdatesSelectedListener onUpdatesSelectedListener;
	private OnCancelDialogListener onCancelDialogListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system, the dialog has no update list and no listeners; the recreated
		// screen checks again and shows a new one.
		if (availableUpdates == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get update list
		strUpdates = getAvailableCountriesUpdates();
		
		// Inflate view
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_update_list, null);
		lvCountries = (ListView) view.findViewById(android.R.id.list);
		
		// Row i shows the country of availableUpdates.get(i); getSelectedItems relies on this same
		// order.
		lvCountries.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, strUpdates));
		lvCountries.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvCountries.setItemsCanFocus(false);
		
		// Set current country selected
		String code = SystemConfiguration.getInstance(getActivity()).getCountryCode();
		// Linear search for the first update whose country code matches the configured one. For
		// updates ES, PT, FR and code PT, pos stops at 1 and that row starts ticked. For a code
		// not in the list, pos ends at 3, equal to the size, and nothing is ticked.
		int pos = 0;
		while(pos<availableUpdates.size() && !availableUpdates.get(pos).getCountryCode().equals(code)){
			pos++;
		}
		
		if(pos<availableUpdates.size())
			lvCountries.setItemChecked(pos, true);
		
		return new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.txt_updates_available)
        .setView(view)
        .setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {                        
                    	// Without a listener, OK only closes the dialog.
                    	if(onUpdatesSelectedListener!=null)
                    		onUpdatesSelectedListener.onUpdatesSelectedListener(getSelectedItems());
                    }
                }
        )
        .setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	if(onCancelDialogListener!=null)
                    		onCancelDialogListener.onCancelDialog();
                    }
                }
        )
        .create();
	}
	
	private ArrayList<UpdateItem> getSelectedItems() {
		ArrayList<UpdateItem> result = new ArrayList<UpdateItem>();
		
		// Positions never touched read as false from the SparseBooleanArray, so only rows ticked
		// at this moment are returned, including the preselected one if it is still ticked. If
		// nothing is ticked, the result is an empty list.
		SparseBooleanArray checked = lvCountries.getCheckedItemPositions();

		ListAdapter adapter = lvCountries.getAdapter();
		for(int i=0; i<adapter.getCount(); i++){
			if(checked.get(i))
				result.add(availableUpdates.get(i));
		}
		return result;
	}

	private String[] getAvailableCountriesUpdates() {
		// One label per update, in the same index order as availableUpdates.
		String[] result = new String[availableUpdates.size()];
		for(int i=0; i<availableUpdates.size(); i++){
			result[i] = availableUpdates.get(i).getCountry();
		}
		return result;
	}	

	/**
	 * Must be called before the dialog is shown; onCreate dismisses the fragment while this is
	 * still null.
	 */
	public void setAvailableUpdates(ArrayList<UpdateItem> availableUpdates) {
		this.availableUpdates = availableUpdates;
	}	
	
	public void setOnUpdatesSelectedListener(OnUpdatesSelectedListener onUpdatesSelectedListener) {
		this.onUpdatesSelectedListener = onUpdatesSelectedListener;
	}

	public void setOnCancelDialogListener(
			OnCancelDialogListener onCancelDialogListener) {
		this.onCancelDialogListener = onCancelDialogListener;
	}

	/**
	 * Receives the ticked updates in list order; the list may be empty.
	 */
	public interface OnUpdatesSelectedListener{
		public void onUpdatesSelectedListener(ArrayList<UpdateItem> updates);
	}
}
