package top.answer.assistant.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;

public final class DrawableUtil {
    /**
     * The drawable tinted with the colour; a mutated copy, so other users of the resource keep
     * their colour.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        // mutate() runs before wrap, so the wrapper holds the private copy that gets the tint.
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
