/*
 * Pause menu with three localized choices passed to the delegate by index: resume 0, quit 1, end
 * game 2. The back key is turned off when the layout is built, so closing needs one of these
 * buttons or a close button. Every button tap reports its index first and then fades the dialog
 * out.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.widget.TextView;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

public class PauseDialog extends GeneralDialog
{
	public PauseDialog(GeneralDialogInterface generalDialogInterface)
    {
		super(generalDialogInterface);
    }

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_pause);
		setCancelable(false);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView) _rootView.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString(R.string.pause));
		((TextView) _rootView.findViewById(R.id.resumeButtonTextView)).setText(App.getLocalizedString(R.string.resume));
		((TextView) _rootView.findViewById(R.id.quitButtonTextView)).setText(App.getLocalizedString(R.string.quit));
		((TextView) _rootView.findViewById(R.id.endGameButtonTextView)).setText(App.getLocalizedString(R.string.endGame));

		// The delegate's onOptionChosen has to follow this index order.
		_rootView.findViewById(R.id.resumeButtonContainerLinearLayout).setTag(INDEX_OPTION1);
		_rootView.findViewById(R.id.resumeButtonContainerLinearLayout).setOnClickListener(this);

		_rootView.findViewById(R.id.quitButtonContainerLinearLayout).setTag(INDEX_OPTION2);
		_rootView.findViewById(R.id.quitButtonContainerLinearLayout).setOnClickListener(this);

		// End game is the third option, index 2.
		_rootView.findViewById(R.id.endGameButtonContainerLinearLayout).setTag(INDEX_OPTION3);
		_rootView.findViewById(R.id.endGameButtonContainerLinearLayout).setOnClickListener(this);
	}
}
