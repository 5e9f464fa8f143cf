/*
 * Callback contract with one no-argument method, onAcceptDialog, for implementors.
 */
package radar.gps.free.gratis.events;

public interface OnAcceptDialogListener {
	public void onAcceptDialog();
}
