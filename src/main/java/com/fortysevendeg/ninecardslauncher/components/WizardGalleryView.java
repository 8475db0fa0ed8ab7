/*
 * Supplies item views for an AnimatedGalleryView of wizard requests. createView inflates a wizard
 * card and stores a holder for its description text view as the card's tag. populateView reads
 * that holder back to show the request's description, so it needs views built by createView.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.request.WizardRequest;

public class WizardGalleryView extends AnimatedGalleryView<WizardRequest> {

    public WizardGalleryView(Context context) {
        super(context);
    }

    public WizardGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WizardGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ViewGroup createView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        ViewGroup rowLayout = (ViewGroup) layoutInflater.inflate(R.layout.wizard_item, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.description = (TextView) rowLayout.findViewById(R.id.wizard_card_description);
        rowLayout.setTag(viewHolder);
        return rowLayout;
    }

    @Override
    public void populateView(View view, WizardRequest data, int position) {
        // Views must come from createView so that the tag is a ViewHolder. The position argument
        // is ignored, and the text is replaced on every call, so a reused card shows the new
        // request.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.description.setText(data.getDescription());
    }

    class ViewHolder {
        TextView description;
    }

}
