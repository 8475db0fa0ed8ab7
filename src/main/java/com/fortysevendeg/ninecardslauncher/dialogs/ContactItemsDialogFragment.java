/*
 * Builds a dialog that lists a contact's phone numbers, SMS targets and email addresses, each
 * group under its own header, and hands the chosen entry to a listener. The contact and listener
 * come only through the two-argument constructor. onCreateDialog asks the launcher manager for
 * each group in turn and adds one row per item, showing an intent extra beside a themed icon. A
 * tap gives the item an image path from a bitmap made for the contact, passes it to the listener
 * and then dismisses the dialog.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.ContactLauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.google.inject.Inject;

import java.util.List;

import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;

import roboguice.fragment.RoboDialogFragment;

public class ContactItemsDialogFragment extends RoboDialogFragment {

    /**
     * RoboGuice fills the injected fields, not the constructors; this one only records that the
     * dialog was shown.
     */
    @Inject
    AnalyticService analyticService;

    @Inject
    LauncherManager launcherManager;

    @Inject
    ContextUtils contextUtils;

    /**
     * Both fields stay null after the no-argument constructor, and onCreateDialog relies on that
     * to spot a recreated fragment.
     */
    private ContactLauncherItem contactLauncherItem;
    private ContactItemsDialogListener listener;

    /**
     * The platform uses this constructor when it recreates the fragment, so no contact is set and
     * the dialog closes itself.
     */
    public ContactItemsDialogFragment() {
    }

    /**
     * Neither argument is checked; a null listener would only fail later, when a row is tapped.
     */
    public ContactItemsDialogFragment(ContactLauncherItem contactLauncherItem, ContactItemsDialogListener listener) {
        this.contactLauncherItem = contactLauncherItem;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the values passed at construction are gone, so the dialog
        // closes.
        if (contactLauncherItem == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The event is tracked only after the null check, so a recreated dialog that closes itself
        // records nothing.
        Analytics.Miscellaneous.Events.ContactsDialogShown.track(analyticService);
        LinearLayout listView = new LinearLayout(getActivity());
        listView.setOrientation(LinearLayout.VERTICAL);
        List<LauncherItem> phones = launcherManager.getLauncherItemPhonesForContact(contactLauncherItem.getContactId());
        // A header is added only for a non-empty group, but rows with a null intent are still
        // skipped after it, so two phones that both lack an intent leave a lone phones header.
        if (phones.size() > 0) {
            View viewCategory = LayoutInflater.from(getActivity()).inflate(R.layout.contact_dialog_category, null);
            ((TextView)viewCategory.findViewById(R.id.contact_dialog_category_text)).setText(R.string.phones);
            listView.addView(viewCategory);
            for (final LauncherItem phone : phones) {
                if (phone.getIntent() != null) {
                    View viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.contact_dialog_item, null);
                    // The row label is the intent's "tel" extra, not the item title.
                    String tel = phone.getIntent().getStringExtra("tel");
                    ((ImageView)viewItem.findViewById(R.id.contact_dialog_item_image)).setImageResource(contextUtils.getDrawableResourceFromTheme("icon_phone"));
                    ((TextView)viewItem.findViewById(R.id.contact_dialog_item_text)).setText(tel);
                    viewItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bitmap is made only on a tap, so a contact with three numbers
                            // gets one bitmap, for the row chosen.
                            phone.setImagePath(launcherManager.createContactBitmap(phone.getTitle(), contactLauncherItem.getContactId()));
                            listener.onItem(phone);
                            dismiss();
                        }
                    });
                    listView.addView(viewItem);
                }
            }
        }
        // SMS rows read the same "tel" extra as phone rows and differ only in header and icon.
        List<LauncherItem> sms = launcherManager.getLauncherItemSmsForContact(contactLauncherItem.getContactId());
        if (sms.size() > 0) {
            View viewCategory = LayoutInflater.from(getActivity()).inflate(R.layout.contact_dialog_category, null);
            ((TextView)viewCategory.findViewById(R.id.contact_dialog_category_text)).setText(R.string.sms);
            listView.addView(viewCategory);
            for (final LauncherItem phone : sms) {
                if (phone.getIntent() != null) {
                    View viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.contact_dialog_item, null);
                    String tel = phone.getIntent().getStringExtra("tel");
                    ((ImageView)viewItem.findViewById(R.id.contact_dialog_item_image)).setImageResource(contextUtils.getDrawableResourceFromTheme("icon_sms"));
                    ((TextView)viewItem.findViewById(R.id.contact_dialog_item_text)).setText(tel);
                    viewItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            phone.setImagePath(launcherManager.createContactBitmap(phone.getTitle(), contactLauncherItem.getContactId()));
                            listener.onItem(phone);
                            dismiss();
                        }
                    });
                    listView.addView(viewItem);
                }
            }
        }
        List<LauncherItem> emails = launcherManager.getLauncherItemEmailsForContact(contactLauncherItem.getContactId());
        if (emails.size() > 0) {
            View viewCategory = LayoutInflater.from(getActivity()).inflate(R.layout.contact_dialog_category, null);
            ((TextView)viewCategory.findViewById(R.id.contact_dialog_category_text)).setText(R.string.emails);
            listView.addView(viewCategory);
            // Unlike the two loops above, this loop reads each item's intent without a null check
            // and labels the row with its "email" extra.
            for (final LauncherItem email : emails) {
                View viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.contact_dialog_item, null);
                String strEmail = email.getIntent().getStringExtra("email");
                ((ImageView)viewItem.findViewById(R.id.contact_dialog_item_image)).setImageResource(contextUtils.getDrawableResourceFromTheme("icon_email"));
                ((TextView)viewItem.findViewById(R.id.contact_dialog_item_text)).setText(strEmail);
                viewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        email.setImagePath(launcherManager.createContactBitmap(email.getTitle(), contactLauncherItem.getContactId()));
                        listener.onItem(email);
                        dismiss();
                    }
                });
                listView.addView(viewItem);
            }
        }
        // The dialog has no title or buttons, so it closes on a row tap or when it is cancelled.
        return new AlertDialog.Builder(getActivity()).setView(listView).create();
    }

    /**
     * The item handed over already carries the image path set in the click handler, and dismiss
     * follows right after the call.
     */
    public interface ContactItemsDialogListener {

        void onItem(LauncherItem contactLauncherItem);
    }
}
