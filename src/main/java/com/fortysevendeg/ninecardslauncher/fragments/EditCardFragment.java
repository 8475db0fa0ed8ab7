/*
 * Lets the user rename the launcher card passed in its arguments and, for phone, email and
 * shortcut cards, pick a new icon. Tapping the icon area opens an image chooser. onActivityResult
 * re-encodes the chosen image into an aux file on a background task, then resize asks a crop
 * activity to write a square crop file. When the crop finishes, or no crop activity exists,
 * loadIcon shows the file and records its path in newPathIcon. On confirm the trimmed name is
 * stored and any new icon is copied over the card's existing image file. Email, phone and SMS
 * cards with a new icon then offer to save it as the contact's photo before the card goes back to
 * the activity through closeAndUpdateCard.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.dialogs.SavePhotoContactDialogFragment;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.ContactsUtils;
import com.fortysevendeg.ninecardslauncher.utils.objects.ContactLauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.utils.FileUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class EditCardFragment
        extends RoboFragment {

    /**
     * Argument key under which the caller passes the serialized LauncherItem to edit.
     */
    public static final String LAUNCHER_ITEM = "__launcher_item__";

    /**
     * Request codes that let onActivityResult tell the image chooser result apart from the crop
     * result.
     */
    private static final int REQUEST_CODE_ICON = 210;

    private static final int REQUEST_CODE_CROP = 211;

    /**
     * Name suffixes for the two working files built by getIconPath: the aux file holds the chosen
     * image re-encoded as JPEG, and the crop file receives the crop activity's output.
     */
    public static final String KEY_AUX_ICON = "aux_icon";

    public static final String KEY_CROP_ICON = "crop_icon";

    /**
     * Card under edit. It stays null when the argument is absent or cannot be read, and then
     * onViewCreated sets no listeners, so the form cannot be confirmed.
     */
    private LauncherItem launcherItem;

    @InjectView(tag = "content_icon")
    LinearLayout iconContent;

    @InjectView(tag = "edit_icon")
    ImageView icon;

    @InjectView(tag = "edit_icon_text")
    TextView iconText;

    @InjectView(tag = "edit_text_name")
    EditText name;

    @InjectView(tag = "button_confirm")
    Button buttonConfirm;

    @Inject
    AnalyticService analyticService;

    @Inject
    FileUtils fileUtils;

    /**
     * Path of the icon chosen in this session. Only loadIcon sets it, and only after the file
     * opened. A non-empty value makes confirm copy it over the card image and offer the contact
     * photo.
     */
    private String newPathIcon;

    /**
     * Loading dialog shown while the chosen image is re-encoded. onPostExecute dismisses it and
     * sets it back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Icon display options: memory and disc caching are off, so a replaced file is read again. The
     * placeholder is transparent while loading, RGB_565 uses 2 bytes per pixel, and in-sample
     * integer scaling decodes large images at reduced size.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisc(false)
            .showImageOnLoading(android.R.color.transparent)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    /**
     * Any exception while reading the serialized item is swallowed, which leaves launcherItem
     * null. That case is reported with an error toast, and the layout is still inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey(LAUNCHER_ITEM)) {
                try {
                    launcherItem = (LauncherItem) extras.getSerializable(LAUNCHER_ITEM);
                } catch (Exception e) {
                }
            }
        }

        if (launcherItem == null) {
            Toast.makeText(getActivity(), R.string.contactUsError, Toast.LENGTH_LONG).show();
        }

        View view = inflater.inflate(R.layout.edit_card_fragment, container, false);

        return view;
    }

    /**
     * Builds a file path in the app's external files directory, for example name "crop_icon" gives
     * "<dir>/icon_crop_icon". The same name always maps to the same file, so a new pick overwrites
     * the previous one.
     */
    public String getIconPath(String name) {
        return String.format("%s/icon_" + name, getActivity().getExternalFilesDir(null));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Analytics.Cards.Events.Edit.track(analyticService);

        // With a translucent soft navigation bar, the confirm button is raised by the bar's height
        // so the bar does not cover it.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            ((LinearLayout.LayoutParams) buttonConfirm.getLayoutParams())
                    .bottomMargin = (int) getResources().getDimension(R.dimen.navigation_bar_height);
        }

        if (launcherItem != null) {
            name.setText(launcherItem.getTitle());
            // App and recommended-app cards show their icon without the edit text and without a
            // click listener, so the icon is view-only. The whole icon area is hidden when the
            // card has no image path.
            if (CardType.APP.equals(launcherItem.getType()) || CardType.RECOMMENDED_APP.equals(launcherItem.getType())) {
                iconText.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(launcherItem.getImagePath())) {
                    ImageLoader.getInstance().displayImage(
                            AppUtils.getPathContentUri(launcherItem.getImagePath()),
                            icon, displayImageOptions);
                } else {
                    iconContent.setVisibility(View.GONE);
                }
            } else if (CardType.PHONE.equals(launcherItem.getType()) || CardType
                    .EMAIL.equals(launcherItem.getType()) || CardType
                    .SHORTCUT.equals(launcherItem.getType())) {
                // Phone, email and shortcut cards get an editable icon. A tap opens a chooser for
                // any image content, and the result returns to onActivityResult under
                // REQUEST_CODE_ICON.
                iconText.setText(R.string.editIcon);
                iconContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentGetContent = new Intent();
                        intentGetContent.setAction(Intent.ACTION_GET_CONTENT);
                        intentGetContent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intentGetContent,
                                "Select Image"), REQUEST_CODE_ICON);
                    }
                });
                // Without an existing image the area stays visible with only the edit text, so the
                // user can still pick one.
                if (!TextUtils.isEmpty(launcherItem.getImagePath())) {
                    ImageLoader.getInstance().displayImage(
                            AppUtils.getPathContentUri(launcherItem.getImagePath()),
                            icon, displayImageOptions);
                }
            } else {
                // Any other card type has no icon area.
                iconContent.setVisibility(View.GONE);
            }

            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is trimmed before the empty check, so a whitespace-only name is
                    // rejected with a toast and nothing is saved.
                    if (TextUtils.isEmpty(name.getText().toString().trim())) {
                        Toast.makeText(getActivity(), R.string.fieldFormEmpty, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        launcherItem.setTitle(name.getText().toString().trim());

                        // A new icon is written only when the card already has an image path. The
                        // file is copied over that path, so the card keeps the same path, and the
                        // image loader's memory and disc entries for its file URI are evicted so
                        // the next display reads the new bytes. A failed copy is logged and saving
                        // continues.
                        if (!TextUtils.isEmpty(newPathIcon) && !TextUtils.isEmpty(launcherItem.getImagePath())) {
                            try {
                                fileUtils.copy(new File(newPathIcon), new File(launcherItem.getImagePath()));
                                MemoryCacheUtil.removeFromCache("file://" + launcherItem.getImagePath(),
                                        ImageLoader.getInstance().getMemoryCache());
                                DiscCacheUtil.removeFromCache("file://" + launcherItem.getImagePath(),
                                        ImageLoader.getInstance().getDiscCache());
                            } catch (IOException e) {
                                Crashlytics.logException(e);
                            }
                        }

                        // For contact cards with a new icon, offer to store it as the contact's photo
                        if ((launcherItem.getType().equals(CardType.EMAIL)
                                || launcherItem.getType().equals(CardType.PHONE)
                                || launcherItem.getType().equals(CardType.SMS))
                                && !TextUtils.isEmpty(newPathIcon)) {
                            // Both listeners end in closeAndUpdateCard, so the card is saved
                            // whichever button the user presses. Only the yes path touches the
                            // contact.
                            DialogInterface.OnClickListener yesListener = null;
                            DialogInterface.OnClickListener noListener = null;
                            yesListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Decodes the new icon, rewrites the file in place as JPEG at
                                    // quality 90 and compresses the same bitmap again into memory
                                    // for the contact row. Any I/O failure is logged, and
                                    // closeAndUpdateCard still runs after the catch blocks.
                                    try {
                                        File file = new File(newPathIcon);
                                        FileInputStream fis = new FileInputStream(file);
                                        Bitmap bitmap = BitmapFactory.decodeStream(fis);

                                        FileOutputStream out = new FileOutputStream(newPathIcon);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                        out.close();

                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                                        String phone = null;
                                        // The contact is looked up by the "email" extra of an
                                        // email card's intent and by the "tel" extra otherwise.
                                        // When that extra is absent, phone stays null.
                                        boolean isEmail = launcherItem.getType().equals(CardType.EMAIL);
                                        String key = isEmail ? "email" : "tel";
                                        if (launcherItem.getIntent().getIntentExtras() != null
                                                && launcherItem.getIntent().getIntentExtras().containsKey(key)) {
                                            phone = (String) launcherItem.getIntent().getIntentExtras().get(key);
                                        }

                                        // The lookup runs by email or by phone to match the card
                                        // type, and it receives null when the intent lacked the
                                        // extra.
                                        ContactLauncherItem contactLauncherItem = isEmail ?
                                                ContactsUtils.getContactByEmail(getActivity(), phone) :
                                                ContactsUtils.getContactByPhone(getActivity(), phone);

                                        // The batch holds at most one operation, an update of the
                                        // contact's photo row. When no contact was found it stays
                                        // empty.
                                        ArrayList<ContentProviderOperation> ops =
                                                new ArrayList<ContentProviderOperation>();

                                        // This updates the existing photo row of the contact. If
                                        // the contact has no photo row, one is added below. A card
                                        // whose contact is gone writes nothing.
                                        if (contactLauncherItem != null) {
                                            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                                    .withSelection(ContactsContract.CommonDataKinds.Photo.CONTACT_ID
                                                            + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                                            new String[]{String.valueOf(contactLauncherItem.getContactId()),
                                                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                                                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                                                    .build());
                                        }

                                        // When the update matched no photo row, the first result's
                                        // count is 0 and insertContactPhoto adds a row instead. An
                                        // empty batch yields no results, so nothing is inserted.
                                        try {
                                            ContentProviderResult[] results = getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                                            if (results.length > 0 && results[0].count != null && results[0].count == 0) {
                                                insertContactPhoto(contactLauncherItem.getContactId(), stream.toByteArray());
                                            }
                                        } catch (RemoteException e) {
                                            Crashlytics.logException(e);
                                        } catch (OperationApplicationException e) {
                                            Crashlytics.logException(e);
                                        }

                                        stream.flush();
                                    } catch (FileNotFoundException e) {
                                        Crashlytics.logException(e);
                                    } catch (IOException e) {
                                        Crashlytics.logException(e);
                                    }

                                    ((NineCardsLauncherActivity) getActivity()).closeAndUpdateCard(launcherItem);
                                }
                            };
                            // Saves the renamed card and leaves the contact's photo untouched.
                            noListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((NineCardsLauncherActivity) getActivity()).closeAndUpdateCard(launcherItem);
                                }
                            };
                            // The card is saved only when the user answers the dialog, through one
                            // of the two listeners.
                            SavePhotoContactDialogFragment savePhotoContactDialogFragment = new SavePhotoContactDialogFragment(yesListener, noListener);
                            savePhotoContactDialogFragment.show(getFragmentManager(), "dialog");
                        } else {
                            ((NineCardsLauncherActivity) getActivity()).closeAndUpdateCard(launcherItem);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A finished crop loads the crop file; a cancelled one keeps the previous choice.
        if (requestCode == REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK) {
            loadIcon(getIconPath(KEY_CROP_ICON));
        } else if (requestCode == REQUEST_CODE_ICON && resultCode == Activity.RESULT_OK) {
            // Result of the image chooser. The chosen image is re-encoded off the main thread
            // while a non-cancelable, indeterminate progress dialog blocks the screen.
            final Uri uri = data.getData();
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.loading), true, false);
            ExecutionUtils.execute(new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    // If the fragment is no longer attached, getActivity() would give no context,
                    // so the task returns null without reading the image.
                    if (!isAdded()) {
                        return null;
                    }
                    try {
                        // Decodes the image at full size. OutOfMemoryError is an Error rather than
                        // an Exception, so it is caught on its own; a very large image ends in the
                        // error toast instead of a crash.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                                uri);
                        if (bitmap != null) {
                            // Saves the bitmap as JPEG at quality 90 to the aux file and returns
                            // its path. A null return means there was no bitmap or a failure.
                            String path = getIconPath(KEY_AUX_ICON);
                            FileOutputStream out = new FileOutputStream(path);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            return path;
                        }
                    } catch (OutOfMemoryError e) {
                        Crashlytics.logException(e);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String path) {
                    super.onPostExecute(path);
                    // Results are applied only while the fragment is still attached.
                    if (isAdded()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // A saved image goes on to cropping. A failure shows the error toast and
                        // keeps any earlier choice.
                        if (!TextUtils.isEmpty(path)) {
                            resize(Uri.parse("file://" + path));
                        } else {
                            Toast.makeText(getActivity(), R.string.contactUsError, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            });
        }
    }

    /**
     * Asks a crop activity for a square 400 by 400 crop (aspect 400:400 is 1:1). The crop is
     * written to the crop file rather than returned in the intent, and its result arrives under
     * REQUEST_CODE_CROP.
     */
    private void resize(Uri uri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            cropIntent.setDataAndType(uri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 400);
            cropIntent.putExtra("aspectY", 400);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("outputX", 400);
            cropIntent.putExtra("outputY", 400);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.parse("file://" + getIconPath(KEY_CROP_ICON)));
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("return-data", false);

            startActivityForResult(cropIntent, REQUEST_CODE_CROP);

        } catch (ActivityNotFoundException e) {
            // With no crop activity installed, the uncropped aux file is used as the icon
            // directly.
            loadIcon(getIconPath(KEY_AUX_ICON));
        }
    }

    /**
     * Adds a photo row to the contact's first raw contact, for a contact that has none yet.
     */
    private void insertContactPhoto(long contactId, byte[] photo) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Finds the raw contacts of the contact, and only the first one gets the photo row. With
        // no raw contact nothing is inserted. The cursor is closed whenever the query returned
        // one.
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, cursor.getLong(0));
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
            cursor.close();
        }
    }

    /**
     * Shows the file in the icon view and records its path only after the file opened. A missing
     * file is logged and leaves newPathIcon unchanged, so the earlier choice stays in effect.
     */
    private void loadIcon(String path) {
        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            icon.setImageBitmap(BitmapFactory.decodeStream(fis));
            newPathIcon = path;
        } catch (FileNotFoundException fileException) {
            Crashlytics.logException(fileException);
        }
    }
}
