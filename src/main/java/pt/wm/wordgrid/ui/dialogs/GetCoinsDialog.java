/*
 * Popup offering two ways to get coins, with a localized title and labels. The video button
 * reports INDEX_OPTION1 and the store button INDEX_OPTION2 to the delegate. The back key is
 * disabled, so the dialog closes only through a button or a close button.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.widget.TextView;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

public class GetCoinsDialog extends GeneralDialog
{
	public GetCoinsDialog(GeneralDialogInterface generalDialogInterface)
    {
		super(generalDialogInterface);
    }

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_get_coins);
		// Overrides the setCancelable(true) from the base constructor, so the back key no longer
		// closes.
		setCancelable(false);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView) _rootView.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString(R.string.getCoins));
		((TextView)_rootView.findViewById(R.id.videoButtonTextView)).setText(App.getLocalizedString(R.string.watchAVideo));
		((TextView)_rootView.findViewById(R.id.storeButtonTextView)).setText(App.getLocalizedString(R.string.store));

		_rootView.findViewById(R.id.videoButtonContainerLinearLayout).setTag(INDEX_OPTION1);
		_rootView.findViewById(R.id.videoButtonContainerLinearLayout).setOnClickListener(this);

		_rootView.findViewById(R.id.storeButtonContainerLinearLayout).setTag(INDEX_OPTION2);
		_rootView.findViewById(R.id.storeButtonContainerLinearLayout).setOnClickListener(this);
	}
}
