/*
 * Shows community shared collections fetched from a server, either as top or latest lists,
 * filtered by category, or by a text search. onViewCreated wires the views and the adapter and
 * then calls reload, which shows the loading view, cancels outstanding REST requests, relabels the
 * two spinners and asks the persistence service for items. Each response callback checks that the
 * fragment is still added, loads the items into the adapter and switches to the list, an empty
 * message or an error message. Search text is debounced through a Handler that posts one shared
 * RunnableText 400 ms after the last edit, with searchPending marking a posted search that has not
 * yet run.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.ListCommunityCollectionsAdapter;
import com.fortysevendeg.ninecardslauncher.api.RestClientProvider;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.components.SearchNineView;
import com.fortysevendeg.ninecardslauncher.models.SharedCollection;
import com.fortysevendeg.ninecardslauncher.models.SharedCollectionList;
import com.fortysevendeg.ninecardslauncher.services.CreateSharedCollectionService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsCategory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ListCommunityCollectionsFragment extends RoboFragment {

    /**
     * Chooses "top" or "latest" as the ordering passed to the service and the label shown on
     * spinnerType; starts as top.
     */
    private boolean top = true;

    /**
     * Either the sentinel "ALL_CATEGORIES", which makes reload call the unfiltered service method,
     * or an entry taken from the category menu list. Its English-lowercased form is also the key
     * used to look up its label through contextUtils.
     */
    private String category = "ALL_CATEGORIES";

    @Inject
    PersistenceNineCardServiceImpl persistenceNineCardService;

    /**
     * Views are found by tag and injected by RoboGuice during super.onViewCreated, so they are
     * null before that call.
     */
    @InjectView(tag = "list")
    ListView list;

    @InjectView(tag = "progressbar")
    private ProgressBar progressBar;

    @InjectView(tag = "simple_content_message_content")
    private LinearLayout messageContent;

    @InjectView(tag = "simple_content_message_title")
    private TextView messageTitle;

    @InjectView(tag = "simple_content_message_button")
    private Button messageButton;

    @InjectView(tag = "simple_content_icon")
    private ImageView icon;

    @InjectView(tag = "simple_content_spinner_type")
    private TextView spinnerType;

    @InjectView(tag = "simple_content_spinner_category")
    private TextView spinnerCategory;

    @InjectView(tag = "simple_content_search_icon")
    private ImageView searchIcon;

    @InjectView(tag = "simple_content_search")
    private SearchNineView searchView;

    @InjectView(tag = "simple_content_title_button")
    private LinearLayout titleButton;

    @Inject
    ContextUtils contextUtils;

    @Inject
    RestClientProvider restClientProvider;

    @Inject
    AnalyticService analyticService;

    @Inject
    LauncherManager launcherManager;

    /**
     * Built in onViewCreated. Every response replaces its items, and the row click listeners read
     * items back from it by position.
     */
    private ListCommunityCollectionsAdapter listCommunityCollectionsAdapter;

    /**
     * Bound to the looper of the thread that creates the fragment. Debounced searches run there.
     */
    private Handler handler = new Handler();

    /**
     * True from the moment a search is posted until it runs or a later edit removes it. While it
     * is true the loading view is showing, so search() uses it to restore the previous view when
     * the text gets too short.
     */
    private boolean searchPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_list_collection_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tracked on every view creation, so it fires again when the view is recreated.
        Analytics.Collections.Events.CollectionsListShown.track(analyticService);

        // The message button only ever acts as a retry. Messages given a null listener hide it.
        messageButton.setText(R.string.retry);

        searchView.setVisibility(View.GONE);

        // Every change, including the programmatic setText("") in the close listener, goes through
        // search().
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });

        searchView.setOnClickCloseListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload() runs before the text is cleared. Clearing the text fires
                // afterTextChanged, which drops any pending search and posts nothing for empty
                // text. The reload response then replaces the loading view.
                reload();
                searchView.getEditText().setText("");
                searchView.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
                titleButton.setVisibility(View.VISIBLE);
                // Hides the keyboard that the search icon listener opened.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getEditText().getWindowToken(), 0);
            }
        });

        // Opening search swaps the search icon and the title button for the search field, then
        // focuses the field and asks for the keyboard.
        searchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.GONE);
                titleButton.setVisibility(View.GONE);
                searchView.getEditText().requestFocus();
                InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(searchView.getEditText(), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        spinnerType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMenuType();
            }
        });

        spinnerCategory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMenuCategory();
            }
        });

        titleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NineCardsLauncherActivity)getActivity()).openDrawer();
            }
        });

        icon.setImageResource(R.drawable.sliding_menu_icon_local_collection);

        // Bottom padding keeps the last rows clear of a translucent navigation bar.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            list.setPadding(0, 0, 0, (int)getResources().getDimension(R.dimen.navigation_bar_height));
        }

        // The adapter gets two listeners, one to add a collection and one to share it. Each reads
        // the row position from the clicked view's tag, which must be an Integer or the cast
        // fails.
        listCommunityCollectionsAdapter = new ListCommunityCollectionsAdapter(getActivity(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                SharedCollection sharedCollection = listCommunityCollectionsAdapter.getItem(position);
                // The service receives only the shared collection id. The cast that follows
                // requires the hosting activity to be a NineCardsLauncherActivity.
                Intent service = new Intent(getActivity(), CreateSharedCollectionService.class);
                service.putExtra(CreateSharedCollectionService.KEY_SHARED_COLLECTION_ID, sharedCollection.getSharedCollectionId());
                getActivity().startService(service);
                ((NineCardsLauncherActivity)getActivity()).closeAddCollection();
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                SharedCollection sharedCollection = listCommunityCollectionsAdapter.getItem(position);
                // Shares a plain-text subject and body built from the collection's name and share
                // link, through a system chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareCollectionOtherUserSubject, sharedCollection.getName()));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareCollectionOtherUserBody, sharedCollection.getName(), sharedCollection.getShareLink()));
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
            }
        });
        list.setAdapter(listCommunityCollectionsAdapter);

        // The first load uses the defaults: top ordering and all categories.
        reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive when the fragment is no longer attached. Only the +1 button's request
        // code refreshes the rows, and it does not refetch.
        if (isAdded()) {
            if (requestCode == Constants.PLUS_ONE_REQUEST_CODE) {
                listCommunityCollectionsAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loadMenuType() {
        // Two items with ids 0 and 1 (Menu.NONE is 0). Picking either one reloads, even when the
        // ordering has not changed.
        PopupMenu popupMenu = new PopupMenu(getActivity(), spinnerType);
        popupMenu.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.topCollections));
        popupMenu.getMenu().add(Menu.NONE, Menu.NONE + 1, Menu.NONE + 1, getString(R.string.latestCollections));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == Menu.NONE) {
                    top = true;
                } else if (item.getItemId() == Menu.NONE + 1) {
                    top = false;
                }
                reload();
                return true;
            }
        });
        popupMenu.show();
    }

    private void loadMenuCategory() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), spinnerCategory);
        // The index in this list equals the menu item id: item i gets id Menu.NONE + i, which is
        // i. onMenuItemClick can therefore index the list with the id directly. For example, id 0
        // gives "ALL_CATEGORIES" and id 1 gives the first ordered category.
        final List<String> list = new ArrayList<String>();
        list.add("ALL_CATEGORIES");
        list.addAll(NineCardsCategory.getOrderedLocalizedCategoriesAndMoments(contextUtils));
        for (int i = 0; i < list.size(); i++) {
            // Labels come from contextUtils, using each name lowercased with the English locale,
            // the same key reload uses for spinnerCategory.
            popupMenu.getMenu().add(Menu.NONE, Menu.NONE + i, Menu.NONE + i, contextUtils.getString(list.get(i).toLowerCase(Locale.ENGLISH)));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The list is final so the listener can read it after this method returns.
                category = list.get(item.getItemId());
                reload();
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * showLoading, showList and showMessage each leave exactly one of the message area, the list
     * and the progress bar visible.
     */
    private void showLoading() {
        messageContent.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showList() {
        messageContent.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A null listener hides the button, which gives a plain message with no action.
     */
    private void showMessage(int res, OnClickListener onClickListener) {
        messageTitle.setText(res);
        messageContent.setVisibility(View.VISIBLE);
        if (onClickListener != null) {
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setOnClickListener(onClickListener);
        } else {
            messageButton.setVisibility(View.GONE);
        }
        list.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void reload() {
        showLoading();
        // Requests tied to this activity are cancelled before a new one is sent, including a
        // search request still in flight.
        restClientProvider.get().cancelRequests(getActivity(), true);
        spinnerType.setText(getString(top ? R.string.topCollections : R.string.latestCollections));
        spinnerCategory.setText(contextUtils.getString(category.toLowerCase(Locale.ENGLISH)));
        if (category.equals("ALL_CATEGORIES")) {
            // Called with 0 and 50 as the paging arguments, so at most the first page of that size
            // is requested. The callback is built with the activity.
            persistenceNineCardService.getSharedCollections(top ? "top" : "latest", 0, 50, new UserAuthenticatedCallback<SharedCollectionList>(getActivity()) {
                @Override
                public void onResponse(Response<SharedCollectionList> sharedCollectionListResponse) {
                    super.onResponse(sharedCollectionListResponse);
                    // The response can arrive after the fragment is detached. Touching views then
                    // would act on a stale layout, so the result is dropped.
                    if (isAdded()) {
                        // Success needs status 200, a non-null result and a non-null item list.
                        // Any other outcome shows the connection error with a retry that calls
                        // reload again with the same top and category.
                        if (sharedCollectionListResponse.getStatusCode() == 200 && sharedCollectionListResponse.getResult() != null && sharedCollectionListResponse.getResult().getItems() != null) {
                            List<SharedCollection> items = sharedCollectionListResponse.getResult().getItems();
                            // The adapter is loaded even with an empty list, so stale rows from an
                            // earlier query are replaced.
                            listCommunityCollectionsAdapter.load(items);
                            if (items.size() > 0) {
                                showList();
                                list.setSelection(0);
                            } else {
                                showMessage(R.string.noItems, null);
                            }
                        } else {
                            showMessage(R.string.errorConnectingServer, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    reload();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Same flow as the branch above, with the chosen category added to the request.
            persistenceNineCardService.getSharedCollectionsByCategory(top ? "top" : "latest", category, 0, 50, new UserAuthenticatedCallback<SharedCollectionList>(getActivity()) {
                @Override
                public void onResponse(Response<SharedCollectionList> sharedCollectionListResponse) {
                    super.onResponse(sharedCollectionListResponse);
                    if (isAdded()) {
                        if (sharedCollectionListResponse.getStatusCode() == 200 && sharedCollectionListResponse.getResult() != null && sharedCollectionListResponse.getResult().getItems() != null) {
                            List<SharedCollection> items = sharedCollectionListResponse.getResult().getItems();
                            listCommunityCollectionsAdapter.load(items);
                            if (items.size() > 0) {
                                showList();
                                list.setSelection(0);
                            } else {
                                showMessage(R.string.noItems, null);
                            }
                        } else {
                            showMessage(R.string.errorConnectingServer, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    reload();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs from the handler after the debounce delay. isAdded is checked again because the
     * fragment may have been detached while the search waited.
     */
    private void searchCollections(String query) {
        if (isAdded()) {
            // Cancels any reload or search request still running, so the search response is the
            // one that fills the list.
            restClientProvider.get().cancelRequests(getActivity(), true);
            Log.d("9Cards", "Search: '" + query + "'");
            persistenceNineCardService.searchSharedCollections(query, 0, 50, new UserAuthenticatedCallback<SharedCollectionList>(getActivity()) {
                @Override
                public void onResponse(Response<SharedCollectionList> sharedCollectionListResponse) {
                    super.onResponse(sharedCollectionListResponse);
                    if (isAdded()) {
                        if (sharedCollectionListResponse.getStatusCode() == 200 && sharedCollectionListResponse.getResult() != null && sharedCollectionListResponse.getResult().getItems() != null) {
                            List<SharedCollection> items = sharedCollectionListResponse.getResult().getItems();
                            listCommunityCollectionsAdapter.load(items);
                            if (items.size() > 0) {
                                showList();
                                list.setSelection(0);
                            } else {
                                showMessage(R.string.noItems, null);
                            }
                        } else {
                            // Unlike reload, a failed search shows no retry button. Changing the
                            // text starts a new attempt.
                            showMessage(R.string.errorConnectingServer, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on every text change while the fragment is added. It either schedules a search or, when
     * the text becomes too short, undoes the loading view that a scheduled search had shown.
     */
    private void search() {
        if (isAdded()) {
            String text = searchView.getEditText().getText().toString().trim();
            // Debounce: only the last text typed within the delay is searched
            handler.removeCallbacks(runnable);
            // The flag is read before being cleared, because removeCallbacks above has already
            // cancelled the search it referred to.
            boolean wasPending = searchPending;
            searchPending = false;
            // The query is trimmed and must have at least two characters. Shorter text sends no
            // request and keeps the list as it is.
            if (text.length() > 1) {
                if (isAdded()) {
                    showLoading();
                    searchPending = true;
                    // One RunnableText instance is reused for every search. It was removed from
                    // the queue above, so overwriting its text cannot change a search that is
                    // still posted. Only the latest text runs, 400 ms after the last edit.
                    runnable.setText(text);
                    handler.postDelayed(runnable, 400);
                }
            } else if (wasPending) {
                if (listCommunityCollectionsAdapter.getCount() > 0) {
                    showList();
                } else {
                    showMessage(R.string.noItems, null);
                }
            }
        }
    }

    /**
     * Clears searchPending before sending the request. The loading view shown by search() stays
     * until the response arrives.
     */
    private RunnableText runnable = new RunnableText() {
        @Override
        public void run() {
            searchPending = false;
            searchCollections(text);
        }
    };

    /**
     * Carries the query text for a posted search. Its own run does nothing; the anonymous subclass
     * above supplies the behaviour. Being static, the base class holds no reference to the
     * fragment.
     */
    private static class RunnableText implements Runnable {

        protected String text;

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public void run() {
        }
    }


    /**
     * Shows the theme options menu anchored to the given view. Only the share item is handled: it
     * sends the same plain-text share as the row's share listener. Every click returns true, so
     * any other item is consumed with no effect.
     */
    private void loadOptions(View view, final SharedCollection sharedCollection) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.menu_community_theme_options);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.share:
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareCollectionOtherUserSubject, sharedCollection.getName()));
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareCollectionOtherUserBody, sharedCollection.getName(), sharedCollection.getShareLink()));
                        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

}
