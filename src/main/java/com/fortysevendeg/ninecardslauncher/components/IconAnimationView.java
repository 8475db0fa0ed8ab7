/*
 * Feeds collection icons into an AnimationView as image views. Each icon comes from the theme,
 * with a fallback drawable, at a fixed alpha. reset shifts the selected index by offset and wraps
 * it to the list ends before passing it to the parent.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;

public class IconAnimationView extends AnimationView<Collection> {

    /**
     * Added to the selected index in reset.
     */
    private int offset = 0;

    public IconAnimationView(Context context) {
        super(context);
    }

    public IconAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public View createView() {
        return new ImageView(getContext());
    }

    @Override
    public void populateView(View view, Collection item, int position) {
        // A non-positive result means the theme has no drawable for this icon, so the fallback is
        // used.
        int res = contextUtils.getDrawableResourceFromTheme(Icons.getActionBarAttr(item.getIcon()));
        Drawable d;
        if (res > 0) {
            // mutate keeps the alpha change below from affecting other users of the same drawable.
            d = getContext().getResources().getDrawable(res).getCurrent().mutate();
        }
        else {
            d = getContext().getResources().getDrawable(R.drawable.light_action_bar_icon_collection_free)
                    .getCurrent().mutate();
        }
        d.setAlpha(204);
        ((ImageView) view).setImageDrawable(d);
    }

    @Override
    public void reset(int selected) {
        // Any negative sum maps to the last index, and any sum past the end maps to the first.
        // With a size of 5: selected 0 with offset -1 gives 4, and selected 4 with offset 1 gives
        // 0.
        int current = selected + offset;
        if (current < 0) {
            current = getSize() - 1;
        }
        else if (current > getSize() - 1) {
            current = 0;
        }
        super.reset(current);
    }
}
