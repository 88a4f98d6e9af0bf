/*
 * Same one-button popup layout as GenericDialog, but built only from an Activity, so it never has
 * a delegate. Tapping the button or the close button just plays the click and fades the dialog
 * out. Texts are fixed at construction and applied in buildLayout.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.app.Activity;
import android.widget.TextView;

import pt.wm.wordgrid.R;

public class GenericNoInterfaceDialog extends GeneralDialog
{
	final String _title;
	final String _message;
	final String _button;

	public GenericNoInterfaceDialog(Activity activity, String title, String message, String button)
	{
		super(activity);
		_title = title;
		_message = message;
		_button = button;
	}

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_generic);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView) _rootView.findViewById(R.id.popupTitleTextView)).setText(_title);
		((TextView) _rootView.findViewById(R.id.popupMessageTextView)).setText(_message);
		((TextView) _rootView.findViewById(R.id.popupButtonTextView)).setText(_button);

		_rootView.findViewById(R.id.mainButtonContainerLinearLayout).setTag(INDEX_OPTION1);
		_rootView.findViewById(R.id.mainButtonContainerLinearLayout).setOnClickListener(this);
	}
}
