/*
 * Opens dialog fragments for control items on the attached activity and keeps the payload passed
 * with the dialog until the back stack shows the dialog has closed. attach and detach bracket the
 * activity's lifetime, and while no activity is attached openDialog does nothing.
 */
package app.cluster;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.inventory.BaseActivity;
import util.Preconditions;

public class DialogHost implements ControlItem.DialogOpener, FragmentManager.OnBackStackChangedListener {

	public BaseActivity activity;
	public Object   data;
	public boolean  pending;

	@Override public void openDialog(DialogFragment dialogFragment, Object data) {
		if (activity != null) {
			this.data = data;
			pending   = true;

			final FragmentManager fm = activity.getSupportFragmentManager();
			final FragmentTransaction transaction = fm.beginTransaction();
			// Putting the dialog on the back stack means closing it changes the back stack, which
			// onBackStackChanged watches to clear pending and data. show commits the transaction
			// under the same tag that the check looks up.
			transaction.addToBackStack("ccdlg");
			dialogFragment.show(transaction, "ccdlg");
		}
	}

	/**
	 * The pending state is only reset once the dialog fragment can no longer be found by its tag.
	 */
	@Override public void onBackStackChanged() {
		if (pending && activity.getSupportFragmentManager().findFragmentByTag("ccdlg") == null) {
			pending = false;
			data    = null;
		}
	}

	public void attach(BaseActivity activity) {
		Preconditions.checkNull(this.activity);
		this.activity = activity;
	}

	public void detach(BaseActivity activity) {
		Preconditions.checkSame(this.activity, activity);
		this.activity = null;
	}

	public Object getData() {
		return data;
	}
}
