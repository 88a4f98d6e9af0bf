/*
 * Callback told, with the animation object, when that animation has ended.
 */
package pt.wm.wordgrid.ui.animation;

public interface AnimationListener
{
	void onAnimationEnd(Animation animation);
}
