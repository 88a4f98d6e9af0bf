/*
 * Two-button popup whose title, message and both labels come from the constructor and are applied
 * when the layout is built. The main container reports INDEX_OPTION1 (0) and the second reports
 * INDEX_OPTION2 (1) to the delegate, and the dialog then fades out. The delegate is required
 * because its activity supplies the context.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.widget.TextView;

import pt.wm.wordgrid.R;

public class GenericTwoButtonDialog extends GeneralDialog
{
	String _title;
	String _message;
	String _button;
	String _button2;

	public GenericTwoButtonDialog(GeneralDialogInterface generalDialogInterface, String title, String message, String button, String button2)
    {
		super(generalDialogInterface);
		doInit(title, message, button, button2);
    }

	private void doInit(String title, String message, String button, String button2)
	{
		_title = title;
		_message = message;
		_button = button;
		_button2 = button2;
	}

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_generic_two_button);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView)_rootView.findViewById(R.id.popupTitleTextView)).setText(_title);
		((TextView)_rootView.findViewById(R.id.popupMessageTextView)).setText(_message);
		((TextView)_rootView.findViewById(R.id.mainButtonTextView)).setText(_button);
		((TextView)_rootView.findViewById(R.id.secondButtonTextView)).setText(_button2);

		_rootView.findViewById(R.id.mainButtonContainerLinearLayout).setTag(INDEX_OPTION1);
		_rootView.findViewById(R.id.mainButtonContainerLinearLayout).setOnClickListener(this);

		// The second choice arrives at onOptionChosen as 1.
		_rootView.findViewById(R.id.secondButtonContainerLinearLayout).setTag(INDEX_OPTION2);
		_rootView.findViewById(R.id.secondButtonContainerLinearLayout).setOnClickListener(this);
	}
}
