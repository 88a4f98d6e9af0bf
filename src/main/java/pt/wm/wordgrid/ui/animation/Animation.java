/*
 * Base of the view animations here; subclasses set the target view in their constructors.
 */
package pt.wm.wordgrid.ui.animation;

import android.view.View;

public abstract class Animation
{
	View view;
}
