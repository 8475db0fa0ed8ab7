/*
 * Shows a form for publishing one launcher collection, picked by its position in the arguments, to
 * the shared collection service. onViewCreated keeps only app and recommended app cards; with
 * none, the form is hidden behind a message. A previously shared collection is fetched to prefill
 * the form, and a 404 clears its stale shared id; otherwise the category spinner is preselected
 * from the collection's category or type. The share button loads the user config, sends a
 * SharedCollection, saves the returned id and opens a share chooser with the link.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.NineCategoriesAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.SharedCollection;
import com.fortysevendeg.ninecardslauncher.models.UserConfigLocal;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ShareCollectionFragment
        extends RoboFragment {

    /**
     * Argument key for the collection's position in LauncherManager; read once in onCreateView.
     */
    public static final String POSITION_SHARE_COLLECTION = "__position_share_collection__";

    /**
     * These tagged views are injected by RoboFragment in onViewCreated, so they can only be used
     * from that point on.
     */
    @InjectView(tag = "content")
    LinearLayout content;

    @InjectView(tag = "progressbar")
    ProgressBar progressBar;

    @InjectView(tag = "button_share")
    Button buttonLink;

    @InjectView(tag = "spinner_category")
    Spinner spinnerCategory;

    @InjectView(tag = "edit_text_name")
    EditText name;

    @InjectView(tag = "edit_text_description")
    EditText description;

    @InjectView(tag = "check_public")
    CheckBox checkPublic;

    @InjectView(tag= "share_collection_message")
    TextView shareCollectionMessage;

    @Inject
    AnalyticService analyticService;

    @Inject
    LauncherManager launcherManager;

    @Inject
    PersistenceNineCardServiceImpl persistenceNineCardService;

    @Inject
    PreloadManager preloadManager;

    private NineCategoriesAdapter nineCategoriesAdapter;

    /**
     * Set in onViewCreated only when the position resolves to a collection; the share click and
     * both server callbacks read it.
     */
    private Collection collection;

    /**
     * -1 means no position was passed, which leaves the collection unset and the form hidden.
     */
    private int positionShareCollection = -1;

    /**
     * Shared between shareCollection, which shows it, and the share callback, which dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle extras = getArguments();
        // Missing arguments or a missing key keep the default of -1.
        if (extras != null && extras.containsKey(POSITION_SHARE_COLLECTION)) {
            positionShareCollection = extras.getInt(POSITION_SHARE_COLLECTION);
        }

        View view = inflater.inflate(R.layout.share_collection_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call is where RoboFragment injects the tagged views; every view access below
        // depends on it.
        super.onViewCreated(view, savedInstanceState);
        Analytics.Collections.Events.Share.track(analyticService);
        // With a translucent soft navigation bar, the share button gets a bottom margin equal to
        // the bar's height to stay clear of it.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonLink.getLayoutParams();
            params.bottomMargin = (int) getResources()
                    .getDimension(R.dimen.navigation_bar_height);
        }

        List<LauncherItem> items = new ArrayList<LauncherItem>();

        if (positionShareCollection >= 0) {
            collection = launcherManager.getCollection(positionShareCollection);
            if (collection != null) {
                for (LauncherItem launcherItem : collection.getItems()) {
                    // Only app and recommended app cards count; a collection holding just other
                    // card types ends up with an empty list.
                    if (CardType.APP.equals(launcherItem.getType()) || CardType.RECOMMENDED_APP.equals(launcherItem.getType())) {
                        items.add(launcherItem);
                    }
                }
            }
        }

        // The list can only be non-empty when the collection was loaded, so collection is non-null
        // throughout this branch.
        if (items.size() > 0) {
            shareCollectionMessage.setVisibility(View.GONE);

            nineCategoriesAdapter = new NineCategoriesAdapter(getActivity());
            spinnerCategory.setAdapter(nineCategoriesAdapter);
            buttonLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCollection();
                }
            });

            // A non-empty shared id means the collection was shared before; its stored record is
            // fetched and the local spinner preselection below is skipped.
            if (!TextUtils.isEmpty(collection.getSharedCollectionId()) && isAdded()) {
                showProgressBar();
                persistenceNineCardService.getSharedCollection(collection.getSharedCollectionId(),
                        new UserAuthenticatedCallback<SharedCollection>(getActivity()) {
                            @Override
                            public void onResponse(
                                    Response<SharedCollection> sharedCollectionResponse) {
                                super.onResponse(sharedCollectionResponse);
                                // The progress bar is swapped back before the attached check, so
                                // the content returns whatever the response.
                                showContent();
                                if (isAdded()) {
                                    // Both a 200 status and a body are needed to prefill; statuses
                                    // other than 200 and 404 leave the form as it is.
                                    if (sharedCollectionResponse.getStatusCode() == 200 && sharedCollectionResponse
                                            .getResult() != null) {
                                        name.setText(sharedCollectionResponse.getResult()
                                                .getName());
                                        description.setText(
                                                sharedCollectionResponse.getResult()
                                                        .getDescription());

                                        checkPublic.setChecked(
                                                sharedCollectionResponse
                                                        .getResult()
                                                        .isCommunity());
                                        if (!TextUtils.isEmpty(sharedCollectionResponse.getResult()
                                                .getCategory())) {
                                            // The adapter maps the server's category string back
                                            // to a spinner position.
                                            spinnerCategory.setSelection(nineCategoriesAdapter
                                                    .getPositionCategory(
                                                            sharedCollectionResponse.getResult()
                                                                    .getCategory()));
                                        }
                                    } else if (sharedCollectionResponse.getStatusCode() == 404) {
                                        // A 404 means the server has no record for this id, so it
                                        // is cleared in the in-memory collection and in its stored
                                        // CollectionEntity, and the next share is sent without an
                                        // id.
                                        collection.setSharedCollectionId("");
                                        CollectionEntity collectionEntity = CollectionEntity.get(
                                                getContext().getContentResolver(),
                                                collection.getDatabaseId());
                                        if (collectionEntity != null) {
                                            collectionEntity.setSharedCollectionId("");
                                            collectionEntity.update(getContext());
                                        }
                                    }
                                }
                            }
                        });
            } else if (!TextUtils.isEmpty(collection.getAppsCategory())) {
                // Without a shared id the spinner starts from the collection's app category if it
                // has one, else from its type: a HOME_NIGHT collection with no category selects
                // "home_night", and any type not listed falls back to "CUSTOM".
                spinnerCategory.setSelection(
                        nineCategoriesAdapter.getPositionCategory(collection.getAppsCategory()));
            } else if(collection.getType().equals(CollectionType.HOME_MORNING)) {
                spinnerCategory.setSelection(nineCategoriesAdapter.getPositionCategory("home_morning"));
            } else if(collection.getType().equals(CollectionType.HOME_NIGHT)) {
                spinnerCategory.setSelection(nineCategoriesAdapter.getPositionCategory("home_night"));
            } else if(collection.getType().equals(CollectionType.TRANSIT)) {
                spinnerCategory.setSelection(nineCategoriesAdapter.getPositionCategory("transit"));
            } else if(collection.getType().equals(CollectionType.WORK)) {
                spinnerCategory.setSelection(nineCategoriesAdapter.getPositionCategory("work"));
            } else {
                spinnerCategory.setSelection(nineCategoriesAdapter.getPositionCategory("CUSTOM"));
            }
        } else {
            // No shareable items: only the message stays visible, and hiding the button keeps
            // shareCollection from running.
            shareCollectionMessage.setText(R.string.shareCollectionNoItemsMessage);
            name.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            buttonLink.setVisibility(View.GONE);
            spinnerCategory.setVisibility(View.GONE);
            checkPublic.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects an empty name with a toast; otherwise waits for the user config from PreloadManager
     * before building the request, since the author name comes from its profile.
     */
    private void shareCollection() {
        if (TextUtils.isEmpty(name.getText().toString())) {
            Toast.makeText(getActivity(), R.string.fieldFormEmpty, Toast.LENGTH_SHORT).show();
        } else {
            preloadManager.getUserConfigLocal(new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
                @Override
                public void onCallback(Object extra) {
                    UserConfigLocal userConfigLocal = (UserConfigLocal) extra;
                    SharedCollection sharedCollection = new SharedCollection();
                    // An existing shared id is carried over so the request refers to the same
                    // shared collection; without one the request has no id.
                    if (!TextUtils.isEmpty(collection.getSharedCollectionId())) {
                        sharedCollection.setSharedCollectionId(collection.getSharedCollectionId());
                    }
                    sharedCollection.setName(name.getText().toString().trim());
                    sharedCollection.setDescription(description.getText().toString().trim());
                    sharedCollection.setCommunity(checkPublic.isChecked());
                    sharedCollection.setCategory(spinnerCategory.getSelectedItem().toString());
                    sharedCollection.setIcon(collection.getIcon());
                    sharedCollection
                            .setAuthor(userConfigLocal.getPlusProfile().getDisplayName());
                    // The type is sent as its enum constant name, for example HOME_MORNING.
                    sharedCollection.setCollectionType(collection.getType().name());

                    List<String> packageNames = new ArrayList<String>();
                    // Only the app cards that make the collection shareable send their package.
                    for (LauncherItem launcherItem : collection.getItems()) {
                        if (CardType.APP.equals(launcherItem.getType()) || CardType.RECOMMENDED_APP.equals(launcherItem.getType())) {
                            packageNames.add(launcherItem.getPackageName());
                        }
                    }

                    sharedCollection.setPackages(packageNames);

                    // Indeterminate and not cancelable, so the form can't be used again until the
                    // response dismisses it.
                    progressDialog = ProgressDialog
                            .show(getActivity(), "", getString(R.string.loading), true, false);
                    persistenceNineCardService
                            .shareCollection(sharedCollection,
                                    new UserAuthenticatedCallback<SharedCollection>(getActivity()) {
                                        @Override
                                        public void onResponse(
                                                Response<SharedCollection> sharedCollectionResponse) {
                                            super.onResponse(sharedCollectionResponse);
                                            try {
                                                // Any error from dismissing is swallowed so the
                                                // result below is still handled.
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            } catch (IllegalArgumentException e) {
                                            } catch (NullPointerException e) {
                                            } catch (Exception e) {
                                            }

                                            if (sharedCollectionResponse.getStatusCode() == 200
                                                    && sharedCollectionResponse
                                                    .getResult() != null) {
                                                SharedCollection response = sharedCollectionResponse
                                                        .getResult();
                                                // The returned id is saved at the collection's
                                                // position before the isAdded check, so it is kept
                                                // even if the fragment has been detached.
                                                launcherManager.updateShareCollectionId(
                                                        positionShareCollection,
                                                        response.getSharedCollectionId());
                                                if (isAdded()) {
                                                    // A plain-text send intent carries the name in the
                                                    // subject and the name plus share link in the body,
                                                    // offered through a chooser.
                                                    Intent sharingIntent = new Intent(
                                                            android.content.Intent.ACTION_SEND);
                                                    sharingIntent.setType("text/plain");
                                                    sharingIntent.putExtra(
                                                            android.content.Intent.EXTRA_SUBJECT,
                                                            getString(
                                                                    R.string.shareCollectionSubject,
                                                                    response.getName()));
                                                    sharingIntent.putExtra(
                                                            android.content.Intent.EXTRA_TEXT,
                                                            getString(R.string.shareCollectionBody,
                                                                    response.getName(),
                                                                    response.getShareLink()));
                                                    startActivity(Intent.createChooser(sharingIntent,
                                                            getResources()
                                                                    .getString(R.string.share)));

                                                    ((NineCardsLauncherActivity) getActivity())
                                                            .closeAddCollection();
                                                }
                                            } else if (isAdded()) {
                                                // The error toast needs the activity, so it only
                                                // shows while the fragment is attached.
                                                Toast.makeText(getActivity(),
                                                        R.string.errorShareCollection,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                }
            });
        }
    }

    /**
     * Hides the form while the stored shared collection loads; showContent reverses it.
     */
    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
    }

    private void showContent() {
        progressBar.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }
}
