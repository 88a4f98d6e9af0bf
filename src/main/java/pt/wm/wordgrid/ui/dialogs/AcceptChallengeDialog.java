/*
 * Builds a popup with a localized title and accept and refuse buttons. Both button containers use
 * this dialog as their click listener and differ only in their tags, INDEX_OPTION1 and
 * INDEX_OPTION2.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.widget.TextView;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

public class AcceptChallengeDialog extends GeneralDialog
{

	public AcceptChallengeDialog(GeneralDialogInterface delegate)
	{
		super(delegate);
	}

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_accept_challenge);
		// Not cancelable, so neither the back key nor a touch outside dismisses it.
		setCancelable(false);

		// The window's content frame, which can be looked up once setContentView has run.
		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView) _rootView.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString
				(R.string.challenge));
		((TextView) _rootView.findViewById(R.id.acceptButtonTextView)).setText(App
				.getLocalizedString(R.string.accept));
		((TextView) _rootView.findViewById(R.id.refuseButtonTextView)).setText(App
				.getLocalizedString(R.string.refuse));

		_rootView.findViewById(R.id.acceptButtonContainerLinearLayout).setTag(INDEX_OPTION1);
		_rootView.findViewById(R.id.acceptButtonContainerLinearLayout).setOnClickListener(this);

		_rootView.findViewById(R.id.refuseButtonContainerLinearLayout).setTag(INDEX_OPTION2);
		_rootView.findViewById(R.id.refuseButtonContainerLinearLayout).setOnClickListener(this);
	}
}
