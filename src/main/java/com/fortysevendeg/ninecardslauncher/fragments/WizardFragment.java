/*
 * Runs an onboarding screen in three panels: an account or device selector (contentSelector), a
 * loading spinner (progressBar) and a working panel (contentWizard). The working panel plays a
 * video gallery while CreateCollectionsService builds collections. The user picks a Google
 * account, and onAuthConnectResponse then fetches the user config. That config decides whether the
 * selector is rebuilt as a device list, as a pro-upgrade choice or skipped, after which the
 * service is started. Each load method refills the shared itemsSelector list, and the selector
 * button's click handler maps the checked index back to an option. Service progress arrives
 * through a broadcast receiver that is registered in onResume and removed in onPause, and onResume
 * also restores the panel from the service's stored status.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.components.AnimatedGalleryView;
import com.fortysevendeg.ninecardslauncher.components.WizardGalleryView;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigDevice;
import com.fortysevendeg.ninecardslauncher.models.UserConfigPlusProfile;
import com.fortysevendeg.ninecardslauncher.request.WizardRequest;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionsService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.VersionManager;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.context.AbstractFragment;
import ly.apps.api.request.ActionRequest;
import ly.apps.api.response.AuthConnectResponse;
import ly.apps.api.services.UserService;

import roboguice.inject.InjectView;

/**
 * Every panel switch sets the visibility of all three panels together, so exactly one of selector,
 * spinner or working panel is shown.
 */
public class WizardFragment extends AbstractFragment {

  /**
   * Broadcast action handled by the receiver: it loads contacts and replaces the working spinner
   * with the finish button.
   */
  public static final String INTENT_FILTER_CREATE_COLLECTIONS =
      "com.fortysevendeg.ninecardslauncher.create_collections";

  /**
   * Broadcast action whose KEY_TITLE extra replaces the working panel's status text.
   */
  public static final String INTENT_FILTER_CHANGE_TITLES =
      "com.fortysevendeg.ninecardslauncher.change_titles";

  /**
   * Broadcast action that sends the user back to the account selector and resets the service
   * status to stopped.
   */
  public static final String INTENT_FILTER_FAILED =
      "com.fortysevendeg.ninecardslauncher.create_collections_failed";

  /**
   * Extra key read by the receiver only for INTENT_FILTER_CHANGE_TITLES broadcasts.
   */
  public static final String KEY_TITLE = "__key_title__";

  public static final String KEY_MAX_PROGRESS = "__key_max_progress__";

  public static final String KEY_PROGRESS = "__key_progress__";

  @Inject
  NineCardPreferences nineCardPreferences;

  @Inject
  UserService userService;

  @Inject
  PreloadManager preloadManager;

  @InjectView(tag = "wizard_content_video")
  FrameLayout videoContent;

  /**
   * Set only when the video layout is inflated; stays null on the no-video layout, and changeVideo
   * then does nothing.
   */
  VideoView video;

  @InjectView(tag = "gallery_wizard")
  WizardGalleryView wizardGalleryView;

  @InjectView(tag = "text_working_wizard")
  TextView textWorking;

  @InjectView(tag = "progress_wizard")
  ProgressBar progressBar;

  @InjectView(tag = "progress_working_wizard")
  ProgressBar progressBarWorking;

  @InjectView(tag = "logo_wizard")
  ImageView logo;

  @InjectView(tag = "finish_working_wizard")
  Button finishWorking;

  @InjectView(tag = "title_selector")
  TextView titleSelector;

  @InjectView(tag = "message_selector")
  TextView messageSelector;

  @InjectView(tag = "button_selector")
  Button buttonSelector;

  @InjectView(tag = "content_selector")
  LinearLayout contentSelector;

  @InjectView(tag = "content_items_selector")
  LinearLayout contentItemsSelector;

  @InjectView(tag = "content_wizard")
  LinearLayout contentWizard;

  @Inject
  AnalyticService analyticService;

  @Inject
  PersistenceNineCardServiceImpl persistenceService;

  @Inject
  VersionManager versionManager;

  @Inject
  BillingManager billingManager;

  /**
   * Radio buttons of the selector currently on screen, in display order; the click handlers use a
   * button's index here to pick the option or device, so each load method clears and refills it
   * together with the views.
   */
  private List<RadioButton> itemsSelector = new ArrayList<RadioButton>();

  @Inject
  LauncherManager launcherManager;

  /**
   * Animation length in milliseconds; it is assigned in onCreateView, which runs before
   * onViewCreated and loadUsers read it.
   */
  private int durationDefault;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view;
    // Devices reporting this manufacturer get a layout without a VideoView, so video stays null
    // for them; the empty check guards against a missing manufacturer string.
    String manufacturer = Build.MANUFACTURER;
    if (!TextUtils.isEmpty(manufacturer) && "MICROMAX".equals(manufacturer.toUpperCase())) {
      view = inflater.inflate(R.layout.wizard_no_video_fragment, container, false);
    } else {
      view = inflater.inflate(R.layout.wizard_fragment, container, false);
      video = (VideoView) view.findViewById(R.id.wizard_card_video);
    }
    // 600 ms is used for the logo slide and for every fade-in of the selector items.
    durationDefault = 600;
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // With a translucent navigation bar, both panels are padded by the status bar height at the
    // top and the navigation bar height at the bottom so content is not drawn under them.
    if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
      contentSelector.setPadding(0, (int) getResources().getDimension(R.dimen.status_bar_height), 0,
          (int) getResources().getDimension(R.dimen.navigation_bar_height));
      contentWizard.setPadding(0, (int) getResources().getDimension(R.dimen.status_bar_height), 0,
          (int) getResources().getDimension(R.dimen.navigation_bar_height));
    }
    // The logo starts transparent and 100 px lower, then slides up and fades in with a
    // decelerating curve.
    logo.setAlpha(0f);
    logo.setTranslationY(100);
    logo.animate().setListener(new AnimatorListenerNineAdapter(logo)).setDuration(durationDefault)
        .setInterpolator(new DecelerateInterpolator()).translationY(0).alpha(1).start();
    // The account list is built at once, so the selector is usable before any network call.
    loadUsers();
    contentItemsSelector.setAlpha(0f);
    contentItemsSelector.animate()
        .setListener(new AnimatorListenerNineAdapter(contentItemsSelector))
        .setDuration(durationDefault)
        .setInterpolator(new DecelerateInterpolator()).alpha(1).start();
    // Finish button: it marks the service stopped so later resumes match no status branch, flags
    // the database as updated, opens the launcher activity with the force-start extra, and
    // finishes the host activity so the wizard leaves the back stack.
    finishWorking.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Send predefined event
        Analytics.Onboarding.Events.WizardFinishedUserEntered.track(analyticService);

        CreateCollectionsService.updateStatus(getActivity(), "__status_stopped__");
        nineCardPreferences.setDatabaseUpdatedFromService(true);
        Intent intent = new Intent(getActivity(), NineCardsLauncherActivity.class);
        intent.putExtra("__start_collection__", NineCardsLauncherActivity.FORCE_START_COLLECTION);
        startActivity(intent);
        getActivity().finish();
      }
    });
    // Seven gallery entries, each pairing a message string with an android.resource video URI
    // under this app's package; list positions match gallery positions, which the listener below
    // relies on.
    final List<WizardRequest> list = new ArrayList<WizardRequest>();

    WizardRequest item1 = new WizardRequest();
    item1.setDescription(getString(R.string.wizardMessage1));
    item1.setVideo("android.resource://" + getActivity()
        .getPackageName() + "/2131099649");
    list.add(item1);

    WizardRequest item2 = new WizardRequest();
    item2.setDescription(getString(R.string.wizardMessage2));
    item2.setVideo("android.resource://" + getActivity()
        .getPackageName() + "/2131099650");
    list.add(item2);

    WizardRequest item3 = new WizardRequest();
    item3.setDescription(getString(R.string.wizardMessage3));
    item3.setVideo("android.resource://" + getActivity()
        .getPackageName() + "/2131099651");
    list.add(item3);

    WizardRequest item4 = new WizardRequest();
    item4.setDescription(getString(R.string.wizardMessage4));
    item4.setVideo("android.resource://" + getActivity()
        .getPackageName() + "/2131099652");
    list.add(item4);

    WizardRequest item5 = new WizardRequest();
    item5.setDescription(getString(R.string.wizardMessage5));
    item5.setVideo("android.resource://" + getActivity()
        .getPackageName() + "/2131099653");
    list.add(item5);

    WizardRequest item6 = new WizardRequest();
    item6.setDescription(getString(R.string.wizardMessage6));
    item6.setVideo("android.resource://" + getActivity()
        .getPackageName() + "/2131099654");
    list.add(item6);

    WizardRequest item7 = new WizardRequest();
    item7.setDescription(getString(R.string.wizardMessage7));
    item7.setVideo("android.resource://" + getActivity()
        .getPackageName() + "/2131099655");
    list.add(item7);

    wizardGalleryView.setData(list);
    wizardGalleryView
        .setAnimatedGalleryListener(new AnimatedGalleryView.AnimatedGalleryListener<WizardRequest>() {

          // Both settling on an item and tapping it play the video stored at that position.
          @Override
          public void onItem(int position) {
            changeVideo(list.get(position).getVideo());
          }

          @Override
          public void OnClick(int position, WizardRequest item) {
            changeVideo(list.get(position).getVideo());
          }
        });
    // Called only after the data and the listener are set.
    wizardGalleryView.reset();
  }

  /**
   * Hides the container while the new path is set and playback starts, then shows it again; any
   * exception is logged to Crashlytics and swallowed, so a bad video path never ends the wizard.
   */
  public void changeVideo(String video) {
    try {
      if (this.video != null) {
        videoContent.setVisibility(View.INVISIBLE);
        this.video.setVideoPath(video);
        this.video.start();
        videoContent.setVisibility(View.VISIBLE);
      }
    } catch (StringIndexOutOfBoundsException e) {
      Crashlytics.logException(e);
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  /**
   * Restores the screen from the service status: finished shows the working panel with the finish
   * button, running shows the working panel still working, and failed returns to the account
   * selector; any other status leaves the views as they are.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log.d("9Cards", "OnResume Wizard");
    if (CreateCollectionsService.isStatus(getActivity(), "__status_finished__")) {
      Analytics.Onboarding.Events.ReturnedWhenCollectionServiceFinished.track(analyticService);
      Log.d("9Cards", "STATUS_FINISHED");
      contentSelector.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      contentWizard.setVisibility(View.VISIBLE);
      workingBackgroundFinished();
    } else if (CreateCollectionsService.isStatus(getActivity(), "__status_running__")) {
      Analytics.Onboarding.Events.ReturnedWhenCollectionServiceRunning.track(analyticService);
      Log.d("9Cards", "STATUS_RUNNING");
      contentSelector.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      contentWizard.setVisibility(View.VISIBLE);
    } else if (CreateCollectionsService.isStatus(getActivity(), "__status_failed__")) {
      Analytics.Onboarding.Events.ReturnedWhenCollectionServiceFailed.track(analyticService);
      Log.d("9Cards", "STATUS_FAILED");
      progressBar.setVisibility(View.GONE);
      contentWizard.setVisibility(View.GONE);
      contentSelector.setVisibility(View.VISIBLE);
      // Resetting to stopped keeps the next resume from running this failed branch again.
      CreateCollectionsService.updateStatus(getActivity(), "__status_stopped__");
      loadUsers();
    }
    // The receiver is registered on every resume and must stay paired with the unregister in
    // onPause.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.fortysevendeg.ninecardslauncher.context_is_not_activity");
    intentFilter.addAction(INTENT_FILTER_CREATE_COLLECTIONS);
    intentFilter.addAction(INTENT_FILTER_CHANGE_TITLES);
    intentFilter.addAction(INTENT_FILTER_FAILED);
    getActivity().registerReceiver(broadcastReceiver, intentFilter);
    // Runs the version check on each resume, after the receiver is in place.
    versionManager.checkVersionTaskFromWizard();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Android throws if a receiver that is not registered is unregistered, so this relies on
    // onResume having run first.
    getActivity().unregisterReceiver(broadcastReceiver);
  }

  /**
   * Handles the Google auth result. On success while attached, it fetches the user config. A 200
   * response with at least one device caches the config, then shows the device list to pro users
   * or the upgrade choice to others. A 200 response with no devices starts the service with no
   * device extra, building a fresh setup. Any other status, or a failed auth, shows the selector
   * again.
   */
  public void onAuthConnectResponse(final AuthConnectResponse response) {
    if (response.isSuccess() && isAdded()) {
      persistenceService.userConfig(new UserAuthenticatedCallback<UserConfig>(getActivity()) {
        @Override
        public void onResponse(Response<UserConfig> response) {
          super.onResponse(response);
          if (response.getStatusCode() == 200) {
            if (response.getResult() != null) {
              // Tags crash reports with the account's email and id before any branch runs,
              // including when the device list is empty.
              Crashlytics.setUserEmail(response.getResult().getEmail());
              Crashlytics.setUserIdentifier(response.getResult().getId());
            }
            if (response.getResult() != null && response.getResult().getDevices() != null
                && response.getResult().getDevices().size() > 0) {
              preloadManager.saveUserConfigLocal(response.getResult());
              if (billingManager.isPro()) {
                loadDevices(response.getResult().getPlusProfile(), response.getResult().getDevices());
              } else {
                loadNoProUserWithDevices(response.getResult(), response.getResult().getDevices());
              }
            } else {
              // The config arrives asynchronously, so the fragment may have been detached since
              // the request started.
              if (isAdded()) {
                loadWizard();
                Intent intent = new Intent(getActivity(), CreateCollectionsService.class);
                getActivity().startService(intent);
              } else {
                loadUsers();
              }
            }
          } else {
            // A non-200 config response returns to the selector with the current options still in
            // place.
            progressBar.setVisibility(View.GONE);
            contentSelector.setVisibility(View.VISIBLE);
          }
        }
      });
    } else {
      progressBar.setVisibility(View.GONE);
      contentSelector.setVisibility(View.VISIBLE);
      // The extra is compared with the exception's simple class name to tell a user cancel apart
      // from other connection errors.
      if ("OperationCanceledException".equals(response.getExtra())) {
        Toast.makeText(contextUtils.getContext(), R.string.canceledGooglePermission,
            Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(contextUtils.getContext(), R.string.errorConnectingGoogle,
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Rebuilds the selector as one radio button per Google account on the device, checking the
   * first. With no accounts, nothing is checked and a click sends no request. Does nothing when
   * the fragment is detached.
   */
  private void loadUsers() {
    if (isAdded()) {
      titleSelector.setText(R.string.welcome);
      messageSelector.setText(R.string.welcomeMessage);
      contentItemsSelector.removeAllViews();
      itemsSelector.clear();
      AccountManager mAccountManager = AccountManager.get(getActivity());
      Account[] accounts = mAccountManager.getAccountsByType("com.google");
      RadioGroup radioGroup = new RadioGroup(getActivity());
      int color = getResources().getColor(R.color.wizard_text);
      int pading = (int) getResources().getDimension(R.dimen.padding_default);
      radioGroup.setPadding(pading, pading, pading, pading);
      RadioGroup.LayoutParams paramsRadio = new RadioGroup.LayoutParams(RadioGroup.LayoutParams
          .WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
      paramsRadio.setMargins(0, pading, 0, pading);
      for (int i = 0; i < accounts.length; i++) {
        RadioButton radioButton = new RadioButton(getActivity());
        radioButton.setText(accounts[i].name);
        radioButton.setTextColor(color);
        radioGroup.addView(radioButton, paramsRadio);
        itemsSelector.add(radioButton);
      }
      if (itemsSelector.size() > 0) {
        itemsSelector.get(0).setChecked(true);
      }
      contentItemsSelector.addView(radioGroup);
      // Click: reads the stored Google email (null if any step of the lookup throws), shows the
      // spinner and sends the checked account. Example: with a@x stored, choosing b@x unregisters
      // first and then sends b@x, while choosing a@x sends it without unregistering; a null stored
      // email never equals the choice, so unregister always runs.
      buttonSelector.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          String user = null;
          try {
            user = userService.getUserEntity().getAuthData().getGoogle().getEmail();
          } catch (NullPointerException e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }
          progressBar.setVisibility(View.VISIBLE);
          contentSelector.setVisibility(View.GONE);
          for (RadioButton itemSelector : itemsSelector) {
            if (itemSelector.isChecked()) {
              String email = itemSelector.getText().toString();
              if (!email.equals(user)) {
                userService.unregister();
              }
              ActionRequest<String> request = new ActionRequest<String>();
              request.setData(email);
              send(request);
              // Only the first checked button is sent.
              break;
            }
          }
        }
      });
      // The new items fade in on every rebuild, not just the first.
      contentItemsSelector.setAlpha(0f);
      contentItemsSelector.animate()
          .setListener(new AnimatorListenerNineAdapter(contentItemsSelector))
          .setDuration(durationDefault)
          .setInterpolator(new DecelerateInterpolator()).alpha(1).start();
    }
  }

  /**
   * Offers a non-pro user who already has stored devices three options by index: 0 buys pro and
   * then opens the device list, 1 starts a fresh setup, and 2, shown only to testers, opens the
   * device list without buying. Index 0 is checked by default.
   */
  private void loadNoProUserWithDevices(final UserConfig userConfig, final List<UserConfigDevice> devices) {
    if (isAdded()) {
      progressBar.setVisibility(View.GONE);
      contentSelector.setVisibility(View.VISIBLE);
      contentItemsSelector.removeAllViews();
      itemsSelector.clear();
      UserConfigPlusProfile info = userConfig.getPlusProfile();
      if (info != null && !TextUtils.isEmpty(info.getDisplayName())) {
        titleSelector.setText(getString(R.string.addDeviceTitle, info.getDisplayName()));
      }
      // Falls back to the generic device label unless a stored device's id equals this device's
      // Android id.
      String myAndroid = getString(R.string.device);
      String androidId = AppUtils.getAndroidId(getActivity());
      // The loop does not stop at a match, so if several devices share the id the last one's name
      // is used.
      for (int i = 0; i < devices.size(); i++) {
        if (devices.get(i).getDeviceId().equals(androidId)) {
          myAndroid = devices.get(i).getDeviceName();
        }
      }
      messageSelector.setText(getString(R.string.deviceDetectedNoProUser, myAndroid));
      RadioGroup radioGroup = new RadioGroup(getActivity());
      int color = getResources().getColor(R.color.wizard_text);
      int pading = (int) getResources().getDimension(R.dimen.padding_default);
      radioGroup.setPadding(pading, pading, pading, pading);
      RadioGroup.LayoutParams paramsRadio = new RadioGroup.LayoutParams(RadioGroup.LayoutParams
          .WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
      paramsRadio.setMargins(0, pading, 0, pading);

      RadioButton convertUserPro = new RadioButton(getActivity());
      convertUserPro.setText(getString(R.string.convertProUserNow));
      convertUserPro.setTextColor(color);
      radioGroup.addView(convertUserPro, paramsRadio);
      itemsSelector.add(convertUserPro);

      RadioButton createNewConfiguration = new RadioButton(getActivity());
      createNewConfiguration.setText(getString(R.string.noConvertProUserNow));
      createNewConfiguration.setTextColor(color);
      radioGroup.addView(createNewConfiguration, paramsRadio);
      itemsSelector.add(createNewConfiguration);

      if (userConfig != null && userConfig.getStatus() != null && userConfig.getStatus().getTester()) {
        RadioButton configurationTest = new RadioButton(getActivity());
        configurationTest.setText(getString(R.string.testerConfiguration));
        configurationTest.setTextColor(color);
        radioGroup.addView(configurationTest, paramsRadio);
        itemsSelector.add(configurationTest);
      }

      convertUserPro.setChecked(true);

      contentItemsSelector.addView(radioGroup);
      buttonSelector.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          int selection = -1;
          for (int i = 0; i < itemsSelector.size(); i++) {
            if (itemsSelector.get(i).isChecked()) {
              selection = i;
              break;
            }
          }
          if (selection == 0) {
            // The device list opens only from the purchase flow's callback, so it appears after a
            // completed purchase.
            billingManager.runWithProPurchaseFlow(new Runnable() {
              @Override
              public void run() {
                // Send predefined event
                Analytics.Onboarding.Events.PurchasedProToSync.track(analyticService);

                loadDevices(userConfig.getPlusProfile(), devices);
              }
            });
          } else if (selection == 1) {
            // Send predefined event
            Analytics.Onboarding.Events.NewConfiguration.track(analyticService);

            loadWizard();
            Intent intent = new Intent(getActivity(), CreateCollectionsService.class);
            getActivity().startService(intent);
          } else if (selection == 2) {
            loadDevices(userConfig.getPlusProfile(), devices);
          }
        }
      });
    }
  }

  /**
   * Builds one radio button per stored device, in list order, plus a final new-setup button.
   * Example: with two devices, index 0 or 1 sends that device's id to the service, and index 2
   * starts a fresh setup with no extra.
   */
  private void loadDevices(UserConfigPlusProfile userProfile, final List<UserConfigDevice> devices) {
    if (isAdded()) {
      progressBar.setVisibility(View.GONE);
      contentSelector.setVisibility(View.VISIBLE);
      contentItemsSelector.removeAllViews();
      itemsSelector.clear();
      if (userProfile != null && !TextUtils.isEmpty(userProfile.getDisplayName())) {
        titleSelector.setText(getString(R.string.addDeviceTitle, userProfile.getDisplayName()));
      }
      messageSelector.setText(R.string.addDeviceMessage);
      String myAndroid = null;
      String androidId = AppUtils.getAndroidId(getActivity());
      RadioGroup radioGroup = new RadioGroup(getActivity());
      int color = getResources().getColor(R.color.wizard_text);
      int pading = (int) getResources().getDimension(R.dimen.padding_default);
      radioGroup.setPadding(pading, pading, pading, pading);
      RadioGroup.LayoutParams paramsRadio = new RadioGroup.LayoutParams(RadioGroup.LayoutParams
          .WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
      paramsRadio.setMargins(0, pading, 0, pading);
      for (int i = 0; i < devices.size(); i++) {
        RadioButton radioButton = new RadioButton(getActivity());
        radioButton.setText(devices.get(i).getDeviceName());
        radioButton.setTextColor(color);
        radioGroup.addView(radioButton, paramsRadio);
        // The device whose id matches this device's Android id is pre-checked, and its name goes
        // into the new-setup label as the one to replace.
        if (devices.get(i).getDeviceId().equals(androidId)) {
          radioButton.setChecked(true);
          myAndroid = devices.get(i).getDeviceName();
        }
        itemsSelector.add(radioButton);
      }
      RadioButton createNewConfiguration = new RadioButton(getActivity());
      // With no match, the new-setup label says no device is loaded instead of naming one to
      // replace.
      if (myAndroid == null) {
        createNewConfiguration.setText(getString(R.string.loadUserConfigDeviceNotLoad));
      } else {
        createNewConfiguration.setText(getString(R.string.loadUserConfigDeviceReplace, myAndroid));
      }
      createNewConfiguration.setTextColor(color);
      radioGroup.addView(createNewConfiguration, paramsRadio);
      itemsSelector.add(createNewConfiguration);
      // The list always holds at least the new-setup button here, so with no match the first row
      // is checked: the first device, or the new-setup option when the device list is empty.
      if (myAndroid == null && itemsSelector.size() > 0) {
        itemsSelector.get(0).setChecked(true);
      }
      contentItemsSelector.addView(radioGroup);
      buttonSelector.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          int sizeConfigurations = devices.size();
          int selection = -1;
          for (int i = 0; i < itemsSelector.size(); i++) {
            if (itemsSelector.get(i).isChecked()) {
              selection = i;
              break;
            }
          }
          UserConfigDevice deviceSelected = null;
          // Indexes at or past the device count can only be the trailing new-setup button.
          if (selection >= sizeConfigurations) {
            deviceSelected = null;
          } else {
            deviceSelected = devices.get(selection);
          }
          // The working panel is shown before the service starts, so its broadcasts find the panel
          // visible.
          loadWizard();
          Intent intent = new Intent(getActivity(), CreateCollectionsService.class);
          if (deviceSelected != null) {
            // Send predefined event
            Analytics.Onboarding.Events.DeviceSyncSelected.track(analyticService);

            // The service receives the chosen device's id under this key; with no extra it builds
            // a new setup.
            intent.putExtra("__key_device__", deviceSelected.getDeviceId());
          } else {
            // Send predefined event
            Analytics.Onboarding.Events.NewConfiguration.track(analyticService);
          }
          getActivity().startService(intent);
        }
      });
    }
  }

  /**
   * Switches to the working panel only; every caller starts CreateCollectionsService right after.
   */
  private void loadWizard() {
    contentSelector.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    contentWizard.setVisibility(View.VISIBLE);
  }

  /**
   * Swaps the status text and spinner for the finish button; shared by onResume's finished branch
   * and the completion broadcast.
   */
  private void workingBackgroundFinished() {
    textWorking.setVisibility(View.GONE);
    progressBarWorking.setVisibility(View.GONE);
    finishWorking.setVisibility(View.VISIBLE);
  }

  /**
   * Live only between onResume and onPause. Broadcasts sent while paused are missed, and
   * onResume's status check covers the finished and failed cases instead.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(INTENT_FILTER_CREATE_COLLECTIONS)) {
        // Send predefined event
        Analytics.Onboarding.Events.CollectionServiceFinished.track(analyticService);

        // Contacts load before the finish button appears.
        preloadManager.loadContacts();
        workingBackgroundFinished();
      } else if (action.equals(INTENT_FILTER_CHANGE_TITLES)) {
        Bundle bundle = intent.getExtras();
        // Broadcasts with no extras or an empty title leave the current text unchanged.
        if (bundle != null) {
          String title = bundle.getString(KEY_TITLE);
          if (!TextUtils.isEmpty(title)) {
            textWorking.setText(title);
          }
        }
      } else if (action.equals(INTENT_FILTER_FAILED)) {
        // Mirrors onResume's failed branch: back to the account selector, with the status reset so
        // a later resume does not repeat this.
        progressBar.setVisibility(View.GONE);
        contentWizard.setVisibility(View.GONE);
        contentSelector.setVisibility(View.VISIBLE);
        CreateCollectionsService.updateStatus(getActivity(), "__status_stopped__");
        loadUsers();
      }
    }
  };
}
