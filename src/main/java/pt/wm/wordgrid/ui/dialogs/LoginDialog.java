/*
 * Login choice popup with a localized title and guest label, while the main button's label is a
 * fixed literal. The main button reports INDEX_OPTION1 and the guest-user button INDEX_OPTION2.
 * The back key is disabled in buildLayout, so the user must pick an option or use a close button
 * if the layout has one.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.widget.TextView;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

public class LoginDialog extends GeneralDialog
{
	public LoginDialog(GeneralDialogInterface generalDialogInterface)
    {
		super(generalDialogInterface);
    }

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_login);
		setCancelable(false);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView) _rootView.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString(R.string.login));
		((TextView) _rootView.findViewById(R.id.facebookButtonTextView)).setText("Facebook");
		((TextView) _rootView.findViewById(R.id.guestUserButtonTextView)).setText(App.getLocalizedString(R.string.guestUser));

		// The main container is option 0 and the guest container option 1; the delegate's
		// onOptionChosen has to match this order.
		_rootView.findViewById(R.id.mainButtonContainerLinearLayout).setTag(INDEX_OPTION1);
		_rootView.findViewById(R.id.mainButtonContainerLinearLayout).setOnClickListener(this);

		_rootView.findViewById(R.id.secondButtonContainerLinearLayout).setTag(INDEX_OPTION2);
		_rootView.findViewById(R.id.secondButtonContainerLinearLayout).setOnClickListener(this);
	}
}
