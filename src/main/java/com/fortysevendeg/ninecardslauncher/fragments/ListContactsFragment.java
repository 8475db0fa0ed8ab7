/*
 * Shows the device's contacts in a grid that can be filtered by kind (all, phones, emails) from a
 * popup spinner, or searched by text. RoboGuice injects the tagged views during
 * super.onViewCreated, so all view wiring happens there and not in onCreateView. Contacts arrive
 * asynchronously from PreloadManager into the contacts field. reloadContacts and search both
 * rebuild the adapter's list from that full cached list, one by kind and one by term. Tapping a
 * contact opens ContactItemsDialogFragment, and the chosen item is added to a collection through
 * NineCardsLauncherActivity.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.ListContactItemsAdapter;
import com.fortysevendeg.ninecardslauncher.components.SearchNineView;
import com.fortysevendeg.ninecardslauncher.dialogs.ContactItemsDialogFragment;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.ContactLauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ListContactsFragment
		extends RoboFragment {

	@Inject
	ContextUtils contextUtils;

	@Inject
	PreloadManager preloadManager;

	@Inject
	AnalyticService analyticService;

	/**
	 * Views are found by tag, and these fields stay null until super.onViewCreated has run.
	 */
	@InjectView(tag = "simple_content_title")
	private TextView title;

	@InjectView(tag = "simple_content_spinner")
	private TextView spinner;

	@InjectView(tag = "grid")
	private GridView gridView;

	@InjectView(tag = "simple_content_icon")
	private ImageView icon;

	@InjectView(tag = "simple_content_search_icon")
	private ImageView searchIcon;

	@InjectView(tag = "simple_content_search")
	private SearchNineView searchView;

	@InjectView(tag = "simple_content_title_button")
	private LinearLayout titleButton;

	@InjectView(tag = "progressbar")
	private ProgressBar progressBar;

	/**
	 * The full unfiltered list from PreloadManager. It is null until loading finishes, and both
	 * filters treat null as an empty list.
	 */
	private List<ContactLauncherItem> contacts;

	private ListContactItemsAdapter listContactItemsAdapter;

	/**
	 * The current kind filter. Its lowercased constant name also labels the spinner.
	 */
	private TypeContacts type = TypeContacts.ALL_CONTACTS;

	/**
	 * reloadContacts passes the lowercased names ("all_contacts", "emails", "phones") to
	 * contextUtils.getString for the spinner label, so renaming a constant changes that lookup.
	 */
	enum TypeContacts {
		ALL_CONTACTS, EMAILS, PHONES;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Analytics.Miscellaneous.Events.ContactsListShown.track(analyticService);
		View view = inflater.inflate(R.layout.simple_grid_fragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Must come first, because it injects the view fields used below.
		super.onViewCreated(view, savedInstanceState);

		// Opens the drawer of the host activity; the cast requires that host to be
		// NineCardsLauncherActivity.
		titleButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((NineCardsLauncherActivity) getActivity()).openDrawer();
				}
			});

		searchIcon.setVisibility(View.VISIBLE);
		// Every edit reruns search over the full list, and that search ignores the kind filter.
		searchView.getEditText().addTextChangedListener(
			new TextWatcher() {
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

		searchView.setOnClickCloseListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text triggers search, which loads every contact whatever the
					// type, so the type-filtered list is restored afterwards.
					searchView.getEditText().setText("");
					reloadContacts();
					// Reverses the searchIcon click: search is hidden and the icon and title
					// button come back.
					searchView.setVisibility(View.GONE);
					searchIcon.setVisibility(View.VISIBLE);
					titleButton.setVisibility(View.VISIBLE);
				}
			});

		searchIcon.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening search hides the title button and icon, focuses the field and asks
					// for the soft keyboard implicitly.
					searchView.setVisibility(View.VISIBLE);
					searchIcon.setVisibility(View.GONE);
					titleButton.setVisibility(View.GONE);
					searchView.getEditText().requestFocus();
					InputMethodManager mgr =
						(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(searchView.getEditText(), InputMethodManager.SHOW_IMPLICIT);
				}
			});

		title.setVisibility(View.GONE);
		icon.setImageResource(R.drawable.sliding_menu_icon_contacts);

		spinner.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadMenu();
				}
			});

		if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
			gridView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
		}

		// position indexes the adapter's current filtered or searched list, not contacts.
		gridView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					change(listContactItemsAdapter.getItem(position));
				}
			});
		listContactItemsAdapter = new ListContactItemsAdapter(getActivity());
		gridView.setAdapter(listContactItemsAdapter);

		// When loading finishes, the list is stored, the grid replaces the progress bar and the
		// current kind filter is applied.
		preloadManager.getContacts(
			new PreloadManager.PreloadContactsListener() {
				@Override
				public void onTaskFinished(List<ContactLauncherItem> contactLauncherItem) {
					contacts = contactLauncherItem;
					gridView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					reloadContacts();
				}
			});

	}

	/**
	 * The dialog offers the contact's individual items. The one picked is added to a collection
	 * with the flag false, and the cast requires a NineCardsLauncherActivity host.
	 */
	private void change(ContactLauncherItem contactLauncherItem) {
		ContactItemsDialogFragment dialog = new ContactItemsDialogFragment(contactLauncherItem, new ContactItemsDialogFragment.ContactItemsDialogListener() {
			@Override
			public void onItem(LauncherItem item) {
				((NineCardsLauncherActivity) getActivity()).addItemInCollection(item, false);
			}
		});
		dialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * The popup is anchored to the spinner. An unknown item id leaves type unchanged but still
	 * reloads the list.
	 */
	private void loadMenu() {
		PopupMenu popupMenu = new PopupMenu(getActivity(), spinner);
		popupMenu.inflate(R.menu.menu_contacts);
		popupMenu.setOnMenuItemClickListener(
			new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.all_contacts:
							type = TypeContacts.ALL_CONTACTS;
							break;
						case R.id.phones:
							type = TypeContacts.PHONES;
							break;
						case R.id.emails:
							type = TypeContacts.EMAILS;
							break;
					}
					reloadContacts();
					return true;
				}
			});
		popupMenu.show();
	}

	/**
	 * Also refreshes the spinner label. For example, with PHONES a contact with a phone but no
	 * email is kept and an email-only contact is dropped. The last clause needs no parentheses
	 * because && binds tighter than ||.
	 */
	private void reloadContacts() {
		spinner.setText(contextUtils.getString(type.name().toLowerCase()));
		int count = contacts != null ? contacts.size() : 0;
		List<ContactLauncherItem> itemsContacts = new ArrayList<ContactLauncherItem>();
		for (int i = 0; i < count; i++) {
			if (type.equals(TypeContacts.ALL_CONTACTS) ||
				(type.equals(TypeContacts.PHONES) && contacts.get(i).isHasPhone()) ||
				type.equals(TypeContacts.EMAILS) && contacts.get(i).isHasEmail()) {
				itemsContacts.add(contacts.get(i));
			}
		}
		listContactItemsAdapter.load(itemsContacts);
	}

	/**
	 * Matching is a case-insensitive substring test on each contact's term, so "an" matches "Anna"
	 * and empty text matches everyone. Nothing happens when the fragment is not added.
	 */
	private void search() {
		if (isAdded()) {
			String text = searchView.getEditText().getText().toString().toLowerCase();
			int count = contacts != null ? contacts.size() : 0;
			List<ContactLauncherItem> itemsContacts = new ArrayList<ContactLauncherItem>();
			for (int i = 0; i < count; i++) {
				if (contacts.get(i).getTerm().toLowerCase().contains(text)) {
					itemsContacts.add(contacts.get(i));
				}
			}
			listContactItemsAdapter.load(itemsContacts);
		}
	}

}
