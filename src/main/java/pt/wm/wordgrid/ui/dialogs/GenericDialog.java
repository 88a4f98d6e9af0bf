/*
 * One-button popup whose title, message and button label come from the constructor and are applied
 * in buildLayout. The button container reports INDEX_OPTION1 to a delegate when one is given;
 * otherwise a tap only closes. The close button can be hidden before or after the layout exists.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import pt.wm.wordgrid.R;

public class GenericDialog extends GeneralDialog
{
	String _title;
	String _message;
	String _button;
	boolean _hideCloseButton = false;

	public GenericDialog(Activity activity, String title, String message, String button)
    {
        // The Activity is passed as a plain Context, so no delegate is set.
        super(activity);
		doInit(title, message, button);
    }
	
	public GenericDialog(GeneralDialogInterface generalDialogInterface, String title, String message, String button)
    {
		super(generalDialogInterface);
		doInit(title, message, button);
    }

	private void doInit(String title, String message, String button)
	{
		_title = title;
		_message = message;
		_button = button;
	}

	/**
	 * Records the choice so buildLayout applies it later, and hides the button at once if the
	 * layout already exists. INVISIBLE keeps the button's space. Returns this for chaining.
	 */
	public GenericDialog hideCloseButton()
	{
		_hideCloseButton = true;
		if (_rootView != null && _rootView.findViewById(R.id.closeImageButton) != null)
		{
			_rootView.findViewById(R.id.closeImageButton).setVisibility(View.INVISIBLE);
		}
		return this;
	}

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_generic);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView)_rootView.findViewById(R.id.popupTitleTextView)).setText(_title);
		((TextView)_rootView.findViewById(R.id.popupMessageTextView)).setText(_message);
		((TextView)_rootView.findViewById(R.id.popupButtonTextView)).setText(_button);

		_rootView.findViewById(R.id.mainButtonContainerLinearLayout).setTag(INDEX_OPTION1);
		_rootView.findViewById(R.id.mainButtonContainerLinearLayout).setOnClickListener(this);

		// Covers calls made before onCreate, when _rootView was still null.
		if (_hideCloseButton)
		{
			hideCloseButton();
		}
	}
}
