/*
 * Receives shared content in two forms. For ACTION_SEND with an http or https link, it asks the
 * user to pick a collection. A background task then fetches the page, looks for an image, adds a
 * shortcut card to that collection and opens the launcher at it. For ACTION_VIEW, a path starting
 * with /collections/id or /themes/id hands its last segment to a service that creates the shared
 * collection or theme, and the activity finishes either way. The searchIcon task carries the url,
 * subject and target collection id from its background step to onPostExecute in its own fields.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.dialogs.SelectCollectionDialogFragment;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.services.CreateSharedCollectionService;
import com.fortysevendeg.ninecardslauncher.services.CreateSharedThemeService;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTask;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTaskResult;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.utils.BitmapUtils;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import roboguice.activity.RoboFragmentActivity;

public class SharedItemsReceiverActivity
        extends RoboFragmentActivity {

    /**
     * Shown in searchIcon's onPreExecute, then dismissed and cleared in its onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Inject
    BitmapUtils            bitmapUtils;

    @Inject
    LauncherManager        launcherManager;

    @Inject
    NineCardPreferences    nineCardPreferences;

    /**
     * A single task instance held in a field. Its params are, in order, the url, the subject, and
     * the target collection id as a decimal string.
     */
    SafeAsyncTask<String, Void, Bitmap> searchIcon = new SafeAsyncTask<String, Void, Bitmap>() {

        private String url;

        private String subject;

        private int    toDatabaseId;

        @Override
        protected Bitmap safeDoInBackground(String... params) {

            // These fields are written on the background thread and read in onPostExecute, which
            // runs after the background step returns.
            url = params[0];
            subject = params[1];
            // The id string comes from String.valueOf(int) in onSelected, so it parses back to
            // that same int.
            toDatabaseId = Integer.parseInt(params[2]);

            try {
                Connection con = Jsoup.connect(url);
                con.userAgent("Mozilla");
                Document doc = con.get();

                // Look for an image in order of preference: og:image, itemprop image, then the various favicon links
                String imageUrl = null;

                // Elements.attr returns the first matching element's value, or an empty string
                // when none match, so the isEmpty checks below fall through to the next source.
                Elements metaOgImage = doc.select("meta[property=og:image]");
                if (metaOgImage != null) {
                    imageUrl = metaOgImage.attr("content");
                }

                if (TextUtils.isEmpty(imageUrl)) {
                    Elements metaItemProp = doc.head().select("meta[itemprop=image]");
                    if (metaItemProp != null && metaItemProp.size() > 0) {
                        Element favicon = metaItemProp.first();
                        if (favicon != null) {
                            imageUrl = favicon.attr("content");
                        }
                    }
                }

                if (TextUtils.isEmpty(imageUrl)) {
                    // In jsoup, [attr~=regex] matches the attribute by regular expression, so a
                    // rel containing apple-touch-icon anywhere in its value also matches.
                    Elements metaFavicon = doc.head().select("link[rel~=apple-touch-icon]");
                    if (metaFavicon != null && metaFavicon.size() > 0) {
                        Element favicon = metaFavicon.first();
                        if (favicon != null) {
                            imageUrl = favicon.attr("href");
                        }
                    }
                }

                if (TextUtils.isEmpty(imageUrl)) {
                    Elements metaFavicon = doc.head().select("link[rel~=shortcut icon]");
                    if (metaFavicon != null && metaFavicon.size() > 0) {
                        Element favicon = metaFavicon.first();
                        if (favicon != null) {
                            imageUrl = favicon.attr("href");
                        }
                    }
                }

                if (TextUtils.isEmpty(imageUrl)) {
                    // The bare "icon" pattern matches any rel value containing icon, so it serves
                    // as the broadest of the rel-based fallbacks.
                    Elements metaFavicon = doc.head().select("link[rel~=icon]");
                    if (metaFavicon != null && metaFavicon.size() > 0) {
						Element favicon = metaFavicon.first();
						if (favicon != null) {
							imageUrl = favicon.attr("href");
						}
					}
                }

                if (TextUtils.isEmpty(imageUrl)) {
                    // The last fallback looks for any link whose href contains .ico or .png,
                    // whatever its rel is.
                    Elements metaFavicon = doc.head().select("link[href~=.*\\.(ico|png)]");
                    if (metaFavicon != null && metaFavicon.size() > 0) {
						Element favicon = metaFavicon.first();
						if (favicon != null) {
							imageUrl = favicon.attr("href");
						}
					}
                }

                // Resolving through URL(base, spec) keeps an absolute imageUrl unchanged and
                // resolves a path such as /favicon.png against the page's host.
                if (!TextUtils.isEmpty(imageUrl)) {
                    // A relative href is resolved against the page's address.
                    return bitmapUtils.getBitmapFromURL(new URL(new URL(doc.location()), imageUrl).toString());
                }
            } catch (IOException exception) {
                // Network or parse failures are logged and the method returns null, so
                // onPostExecute still adds the card, with a null result.
                Crashlytics.logException(exception);
            }

            return null;
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog has an empty title, is indeterminate, and is not cancelable, so the user
            // can't dismiss it while the page is being fetched.
            progressDialog = ProgressDialog.show(SharedItemsReceiverActivity.this, "",
                    getString(R.string.loading), true, false);
        };

        @Override
        protected void onPostExecute(SafeAsyncTaskResult<Bitmap, Exception> safeAsyncTaskResult) {
            super.onPostExecute(safeAsyncTaskResult);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Cards are listed by position in descending order, so the first one holds the highest
            // position. The new card goes one past it: a highest position of 4 gives 5, and an
            // empty collection gives 1.
            int position = 1;

            List<CardEntity> cardEntities = CardEntity.list(getContentResolver(),
                    "collection_id = ?",
                    new String[] { String.valueOf(toDatabaseId) },
                    String.format("%s desc", "position"));

            if (cardEntities != null && cardEntities.size() > 0) {
                position = cardEntities.get(0).getPosition() + 1;
            }

            CardEntity cardEntity = new CardEntity();
            cardEntity.setCollectionId(toDatabaseId);
            cardEntity.setTerm(subject);
            // createBitmap receives the subject and the fetched bitmap, which is null when no
            // image was found, and its return value is stored as the card's image path.
            cardEntity.setImagePath(launcherManager.createBitmap(subject,
                    safeAsyncTaskResult.getResult()));
            cardEntity.setType(CardType.SHORTCUT.name());
            cardEntity.setPosition(position);

            // The card opens the shared url with ACTION_VIEW, and the intent is stored on the card
            // serialized as JSON.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            NineCardIntent nineCardIntent = new NineCardIntent(i);
            cardEntity.setIntent(nineCardIntent.toJson());
            cardEntity.insert(SharedItemsReceiverActivity.this);
            // The flag is set after the insert, so it only marks a database change that has
            // already been written.
            nineCardPreferences.setDatabaseUpdatedFromService(true);

            // Index of the chosen collection in position-ascending order, defaulting to 0 if its
            // id is not found. For example, ids ordered 7, 3, 9 with a target of 9 give 2.
            int startCollection = 0;

            List<CollectionEntity> collectionEntities = CollectionEntity.list(getContentResolver(),
                    "", "position asc");
            for (int j = 0, limit = collectionEntities.size(); j < limit; j++) {
                CollectionEntity collectionEntity = collectionEntities.get(j);
                if (collectionEntity.getId() == toDatabaseId) {
                    startCollection = j;
                    break;
                }
            }

            Intent intent = new Intent(SharedItemsReceiverActivity.this,
                    NineCardsLauncherActivity.class);
            // Passes the index to the launcher so it can open at the collection that just received
            // the card.
            intent.putExtra("__start_collection__", startCollection);
            startActivity(intent);
            finish();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        if (action.equals(Intent.ACTION_SEND)) {
            final String subject = getIntent()
                    .getStringExtra(Intent.EXTRA_SUBJECT);
            final String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            // Only http and https links are accepted. Other text, or none, shows an error toast and
            // finishes the activity.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {

                // Choosing a collection starts the icon search with that collection's id, and
                // cancelling the dialog closes the activity without adding anything.
                SelectCollectionDialogFragment dialog = new SelectCollectionDialogFragment(
                        CardType.SHORTCUT,
                        new SelectCollectionDialogFragment.SelectCollectionListener() {
                            @Override
                            public void onSelected(int toDatabaseId) {
                                ExecutionUtils.execute(searchIcon,
                                        new String[] { url, subject,
                                                String.valueOf(toDatabaseId) });
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });
                dialog.show(getSupportFragmentManager(), "dialog");
            }
            else {
                Toast.makeText(SharedItemsReceiverActivity.this,
                        R.string.errorShareTo9Cards, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else if (action.equals(Intent.ACTION_VIEW)) {
            final Uri url = getIntent().getData();

            // The id is whatever follows the last slash: a path of /collections/id/abc gives abc.
            if (url.getPath().startsWith("/collections/id")) {
                String uuid = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
                Intent service = new Intent(this, CreateSharedCollectionService.class);
                service.putExtra(CreateSharedCollectionService.KEY_SHARED_COLLECTION_ID, uuid);
                startService(service);
            }
            else if (url.getPath().startsWith("/themes/id")) {
                String uuid = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
                Intent service = new Intent(this, CreateSharedThemeService.class);
                service.putExtra(CreateSharedThemeService.KEY_SHARED_THEME_ID, uuid);
                startService(service);
            }
            // The activity finishes whether or not the path matched either prefix; any started
            // service continues without it.
            finish();
        }
    }

}
