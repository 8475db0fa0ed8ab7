/*
 * Downloads an XML feed of color palettes off the main thread, turns each theme into a list of hex
 * color strings and shows them as tappable rows in a dialog that hands the chosen palette to a
 * listener. launch is the entry point: it shows a blocking progress dialog, runs getColors in an
 * AsyncTask through ExecutionUtils, then on the main thread dismisses the progress and shows a new
 * fragment built with the results. onCreateDialog lays out one horizontal row per palette with
 * equal-width swatches. Network and parse failures are logged to Crashlytics and end in a shorter
 * or empty list rather than an error.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import ly.apps.android.rest.utils.ExecutionUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AdobeKulerDialogFragment extends DialogFragment {

    /**
     * Receives the tapped palette; only the two-argument constructor sets it.
     */
    private OnSelectColorsListener onSelectColorsListener;

    /**
     * Starts empty, so a fragment made with the no-argument constructor shows no rows.
     */
    private List<ColorKuler> colors = new ArrayList<ColorKuler>();

    public AdobeKulerDialogFragment() {
    }

    public AdobeKulerDialogFragment(List<ColorKuler> colors, OnSelectColorsListener onSelectColorsListener) {
        this.colors = colors;
        this.onSelectColorsListener = onSelectColorsListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every palette row is as tall as the navigation bar dimension.
        int height = (int) getActivity().getResources().getDimension(R.dimen.navigation_bar_height);
        int padding = (int) getActivity().getResources().getDimension(R.dimen.padding_default);
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramColors = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        // Width 0 with weight 1 shares each row equally: a five-color palette gives each swatch
        // one fifth of the row's width inside its padding.
        LinearLayout.LayoutParams paramColor = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        paramColor.weight = 1;
        for (final ColorKuler color : colors) {
            LinearLayout colorLayout = new LinearLayout(getActivity());
            colorLayout.setOrientation(LinearLayout.HORIZONTAL);
            colorLayout.setPadding(padding, padding, padding, padding);
            colorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so the listener acts after
                    // the picker has started closing.
                    dismiss();
                    onSelectColorsListener.onSelectColors(color);
                }
            });
            for (String s : color.colors) {
                ImageView imageColor = new ImageView(getActivity());
                // Feed values carry no leading '#', so one is added: "FF0000" becomes "#FF0000",
                // red.
                imageColor.setBackgroundColor(Color.parseColor("#" + s));
                colorLayout.addView(imageColor, paramColor);
            }
            linearLayout.addView(colorLayout, paramColors);
        }
        scrollView.addView(linearLayout);
        // The negative button has no listener, so it only closes the dialog and onSelectColors is
        // not called.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.selectColors)
                .setView(scrollView)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public static void launch(final FragmentActivity context, final OnSelectColorsListener onSelectColorsListener) {
        // Indeterminate and not cancelable, so the user waits until the background fetch finishes.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true, false);
        ExecutionUtils.execute(new AsyncTask<Void, Void, List<ColorKuler>>() {
            @Override
            protected List<ColorKuler> doInBackground(Void... params) {
                // Runs on a background thread because getColors opens a network stream and parses
                // it.
                return getColors(context.getString(R.string.kuler_feed_url));
            }

            @Override
            protected void onPostExecute(List<ColorKuler> colorKulers) {
                if (progressDialog != null) {
                    // Dismissing can throw IllegalArgumentException when the progress dialog's
                    // window is no longer attached; it is swallowed so the palette dialog is still
                    // shown.
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                }
                super.onPostExecute(colorKulers);

                // A new fragment is shown even for an empty list, giving a dialog with only the
                // title and Cancel.
                AdobeKulerDialogFragment adobeKulerDialogFragment = new AdobeKulerDialogFragment(colorKulers, onSelectColorsListener);
                adobeKulerDialogFragment.show(context.getSupportFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Returns one ColorKuler per themeSwatches element in document order, holding the text of the
     * first swatchHexColor under each of its swatches.
     */
    private static List<ColorKuler> getColors(String feedUrl) {
        List<ColorKuler> colors = new ArrayList<ColorKuler>();
        try {
            URL url = new URL(feedUrl);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The feed comes from the network; do not expand entity references
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();
            // Tag names are matched with their prefix as literal text, since a factory from
            // newInstance is not namespace aware by default.
            NodeList themeSwatches = doc.getElementsByTagName("kuler:themeSwatches");
            for (int i = 0; i < themeSwatches.getLength(); i++) {
                Element swatch = (Element) themeSwatches.item(i);
                // getElementsByTagName searches all descendants, not only direct children.
                NodeList themeSwatchList = swatch.getElementsByTagName("kuler:swatch");
                ColorKuler colorKuler = new ColorKuler();
                for (int j = 0; j < themeSwatchList.getLength(); j++) {
                    Element colorElement = (Element) themeSwatchList.item(j);
                    NodeList swatchHexColor = colorElement.getElementsByTagName("kuler:swatchHexColor");
                    colorKuler.colors.add(swatchHexColor.item(0).getTextContent());
                }
                colors.add(colorKuler);
            }
        } catch (MalformedURLException e) {
            Crashlytics.logException(e);
        } catch (ParserConfigurationException e) {
            Crashlytics.logException(e);
        } catch (SAXException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return colors;
    }

    public interface OnSelectColorsListener {

        void onSelectColors(ColorKuler color);
    }

    /**
     * One palette: its colors are hex strings without '#', in feed order.
     */
    public static class ColorKuler {

        public List<String> colors = new ArrayList<String>();
    }
}
