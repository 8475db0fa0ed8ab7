/*
 * Defines analytics events grouped by app area. Each nested interface holds one enum whose
 * constants are the event actions. Its track overloads send an event to an AnalyticService: the
 * shorter forms fill in DEFAULT_LABEL and a value of 1 and delegate to the three-argument form.
 * That form passes the constant's name as the action and the enclosing interface's simple name as
 * the category. Some constant names, such as Open, Add, Reorder and ChangeItem, appear in several
 * groups and are told apart only by that category.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import ly.apps.api.analytics.AnalyticService;

public class Analytics {

    /**
     * Label sent whenever a caller uses the one-argument track overload.
     */
    public static final String DEFAULT_LABEL = "default";

    /**
     * The interface has no members besides the enum; its simple name, "Onboarding", is what
     * reaches the service as the category.
     */
    public static interface Onboarding {
        public static enum Events {
            WizardShown,
            DeviceSyncSelected,
            NewConfiguration,
            PurchasedProToSync,
            ReturnedWhenCollectionServiceFinished,
            ReturnedWhenCollectionServiceRunning,
            ReturnedWhenCollectionServiceFailed,
            CollectionServiceFinished,
            WizardFinishedUserEntered;

            /**
             * Example: WizardShown.track(service) leads to trackEvent("WizardShown", "Onboarding",
             * "default", 1).
             */
            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // name() is the declared constant name, so renaming a constant changes the action
                // string reported for it.
                analyticService.trackEvent(name(), Onboarding.class.getSimpleName(), label, value);
            }
        }
    }

    /**
     * Covers the start and completion of an authentication attempt, sent with category
     * "Authentication".
     */
    public static interface Authentication {
        public static enum Events {
            AuthenticationAttempt,
            AuthenticationCompleted;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // Same delegation as the other groups; only the category class differs, which is
                // why each enum repeats its own copy.
                analyticService.trackEvent(name(),
                        Authentication.class.getSimpleName(), label, value);
            }
        }
    }

    /**
     * Events sent with category "Billing"; the last two constants share the OpenGoPro prefix, so
     * each is reported as its own action.
     */
    public static interface Billing {
        public static enum Events {
            OpenGoPro,
            PurchaseDialogShown,
            PurchasedPro,
            OpenGamification,
            OpenGoProFromProWizard,
            OpenGoProFromProgress;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // Example: PurchasedPro.track(service, label) sends action "PurchasedPro",
                // category "Billing", the given label and value 1.
                analyticService.trackEvent(name(),
                        Billing.class.getSimpleName(), label, value);
            }
        }
    }

    /**
     * This nested interface, not java.util.Collections, is what the enum below refers to, so
     * getSimpleName yields "Collections".
     */
    public static interface Collections {
        public static enum Events {
            Open,
            Add,
            Update,
            Remove,
            Reorder,
            Share,
            CreateRecommendationBroadcast,
            GoToCollectionBroadcast,
            OpenFreeWizard,
            ChangeItem,
            EditCollection,
            EditColors,
            ShortCutsListShown,
            CollectionsListShown,
            CollectionsRecommendationsListShown;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // Example: Open.track(service) sends action "Open", category "Collections", label
                // "default", value 1, which is kept apart from Themes' Open only by the category.
                analyticService.trackEvent(name(), Collections.class.getSimpleName(), label, value);
            }
        }
    }

    /**
     * Card events are reported with category "Cards"; Add, Remove, Reorder and ChangeItem repeat
     * names used in Collections.
     */
    public static interface Cards {
        public static enum Events {
            OpenApp,
            Add,
            Configure,
            Remove,
            Edit,
            Updated,
            Reorder,
            OpenPhone,
            OpenSMS,
            OpenEmail,
            OpenCard,
            ChangeItem,
            Unexpected,
            OpenAppCardInPosition;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // A caller-supplied value replaces the default 1, e.g. track(service, label, 3)
                // reports 3.
                analyticService.trackEvent(name(), Cards.class.getSimpleName(), label, value);
            }
        }
    }

    /**
     * Events for recommended apps and ads, sent with category "Recommendations".
     */
    public static interface Recommendations {
        public static enum Events {
            OpenAd,
            OpenNonAd,
            OpenAdUrlResolved,
            OpenAdUrlFailed,
            AppRecommendationsListShown,
            InstallNowClicked,
            InstallLaterClicked,
            PackagedInstalledNowClicked,
            PackagedInstalledLaterClicked;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // The label and value pass through unchanged from the caller or from the shorter
                // overloads.
                analyticService.trackEvent(name(), Recommendations.class.getSimpleName(), label,
                        value);
            }
        }
    }

    /**
     * Theme events, reported with category "Themes".
     */
    public static interface Themes {
        public static enum Events {
            Open,
            Reload,
            Edit,
            Save,
            Apply,
            Publish,
            Add,
            CommunityVisited,
            Synced,
            PublishShown,
            Rate,
            SaveDialogShown,
            FreeWizardShown,
            OpenSearchIconPacks;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // Example: Apply.track(service, "x") sends action "Apply", category "Themes",
                // label "x", value 1.
                analyticService.trackEvent(name(), Themes.class.getSimpleName(), label, value);
            }
        }
    }

    /**
     * These constant names repeat the group prefix, so the action is e.g. "CouponApplied" while
     * the category is "Coupon".
     */
    public static interface Coupon {
        public static enum Events {
            CouponOpen,
            CouponApplied,
            CouponFailed,
            CouponFinished;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // Same chain as the other groups: a missing label becomes "default" and a missing
                // value becomes 1.
                analyticService.trackEvent(name(), Coupon.class.getSimpleName(), label, value);
            }
        }
    }

    /**
     * With one constant, every event from this group has action "Open" and category "Settings";
     * only the label and value can vary.
     */
    public static interface Settings {
        public static enum Events {
            Open;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // The category comes from Settings.class, so renaming the interface changes the
                // reported category.
                analyticService.trackEvent(name(), Settings.class.getSimpleName(), label,
                        value);
            }
        }
    }

    /**
     * Events with no dedicated area, reported with category "Miscellaneous".
     */
    public static interface Miscellaneous {
        public static enum Events {
            WifiDialogShown,
            ContactsDialogShown,
            AppsListShown,
            ContactsListShown,
            ShareScreenshot,
            GoProClicked;

            public void track(AnalyticService analyticService) {
                track(analyticService, DEFAULT_LABEL);
            }

            public void track(AnalyticService analyticService, String label) {
                track(analyticService, label, 1L);
            }

            public void track(AnalyticService analyticService, String label, long value) {
                // As in every group, the call passes action, category, label, then value in that
                // order to trackEvent.
                analyticService.trackEvent(name(), Miscellaneous.class.getSimpleName(), label, value);
            }
        }
    }
}
