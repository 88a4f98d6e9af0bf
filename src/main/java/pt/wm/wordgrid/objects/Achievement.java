/*
 * Holds one achievement row read from a database cursor and turns its stored keys into display
 * text and a drawable. The image resource id and the drawable are each resolved on first use and
 * then cached in fields, so later calls reuse them.
 */
package pt.wm.wordgrid.objects;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.utils.Utils;

public class Achievement {

    public int id;

    public int type;
    public int value;

    private String description;
    private String imageName;

    public boolean unlocked = false;

    public int coins = 0;
    public int addedCoins = 0;

    @DrawableRes
    int _imageId = 0;

    //not parsed
    private Drawable image = null;

    /**
     * Returns null when any column lookup or read throws, so callers must check the result; Type
     * and Value are copied as raw integers.
     */
    public static Achievement initWithCursor(Cursor c) {
        try {
            Achievement a = new Achievement();
            a.id = c.getInt(c.getColumnIndex("id"));

            c.getString(c.getColumnIndex("NameKey"));
            a.description = c.getString(c.getColumnIndex("DescriptionKey"));
            a.value = c.getInt(c.getColumnIndex("Value"));
            a.imageName = c.getString(c.getColumnIndex("Image"));

            a.type = c.getInt(c.getColumnIndex("Type"));

            return a;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * description holds a string key, and the value, passed through
     * Utils.normalizeScoreForDisplay, is its formatting argument.
     */
    public String getDescription() {
        return App.getLocalizedString(description, Utils.normalizeScoreForDisplay(value));
    }

    public int getImageId() {
        // Zero means not resolved yet, so a name that getIdentifier cannot find (it returns 0) is
        // looked up again on every call.
        if (_imageId == 0) {
            _imageId = App.getMyResources().getIdentifier(imageName, "drawable", App.getContext().getPackageName());
        }

        return _imageId;
    }

    public Drawable getImage(Context context) {
        if (image == null) {
            loadImage(context);
        }

        return image;
    }

    public void loadImage(Context context) {
        if (image == null) {
            try {
                image = context.getResources().getDrawable(getImageId());
            }
            catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }
    }

}
