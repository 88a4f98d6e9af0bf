/*
 * Groups attribute resource ids into three static int arrays named after custom views, for reading
 * those views' styled attributes.
 */
package pt.wm.wordgrid;

public final class R$styleable {
  public static final int[] MagicTextView = new int[]{2130968987, 2130969037, 2130969038, 2130969039, 2130969040, 2130969169, 2130969264, 2130969265, 2130969266, 2130969267, 2130969412, 2130969413, 2130969414, 2130969415, 2130969560};
  public static final int[] NoTouchPathGridView = new int[]{2130969147, 2130969150};
  public static final int[] RoundedImageView = new int[]{16843037, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344};
}
