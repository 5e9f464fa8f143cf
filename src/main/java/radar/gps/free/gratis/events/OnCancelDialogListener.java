/*
 * Callback contract with one no-argument method, onCancelDialog, for implementors.
 */
package radar.gps.free.gratis.events;

public interface OnCancelDialogListener {
	public void onCancelDialog();
}
