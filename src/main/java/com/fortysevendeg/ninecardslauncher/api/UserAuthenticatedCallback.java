/*
 * Base callback for backend calls tied to the user's session. addAuthenticatedHeader attaches the
 * session token, the device's Android id and the default locale as request headers, and onResponse
 * reacts to 401 and 403 replies. A 401 with an Activity context hands token invalidation to the
 * injected LauncherManager, along with the optional reauthentication callback. With any other
 * context it sends a broadcast instead.
 */
package com.fortysevendeg.ninecardslauncher.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.fortysevendeg.ninecardslauncher.dialogs.ForbiddenDialogFragment;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;

import java.util.Locale;

import ly.apps.android.rest.client.Response;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import roboguice.RoboGuice;

public abstract class UserAuthenticatedCallback<T> extends ly.apps.android.rest.client.Callback<T>{

    public static final String ANDROID_ID_HEADER = "X-Android-ID";
    public static final String ANDROID_MARKET_LOCALIZATION = "X-Android-Market-Localization";

    private UserReauthenticatedCallback userReauthenticatedCallback;
    private String androidId;

    protected UserAuthenticatedCallback(Context context) {
        super(context);
        // Read once at construction, so every header set later uses the same id.
        androidId = AppUtils.getAndroidId(context);
    }

    public void setUserReauthenticatedCallback(UserReauthenticatedCallback userReauthenticatedCallback) {
        this.userReauthenticatedCallback = userReauthenticatedCallback;
    }

    /**
     * The locale is sent with underscores turned into hyphens, so en_US becomes en-US.
     */
    public void addAuthenticatedHeader(String token) {
        setAdditionalHeaders(new Header[] { new BasicHeader("X-Appsly-Session-Token", token),
                new BasicHeader(ANDROID_ID_HEADER, androidId),
                new BasicHeader(ANDROID_MARKET_LOCALIZATION, Locale.getDefault()
                      .toString()
                      .replace("_", "-"))
        });
    }

    @Override
    public void onResponse(Response<T> response) {
        // Only 401 and 403 are handled here; any other status passes through with nothing done.
        if (response.getStatusCode() == 401) {
            // This is the same test as instanceof Activity. invalidateToken needs an Activity, so
            // other contexts only send a broadcast with this action.
            if (!Activity.class.isAssignableFrom(getContext().getClass())) {
                Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.context_is_not_activity");
                getContext().sendBroadcast(intent);
            }else {
                LauncherManager launcherManager = RoboGuice.getInjector(getContext()).getInstance(LauncherManager.class);
                // userReauthenticatedCallback is still null if the setter was never called, and it
                // is passed along as it is.
                launcherManager.invalidateToken((Activity) getContext(), userReauthenticatedCallback);
            }
        } else if (response.getStatusCode() == 403) {
            // The dialog for a 403 is a support fragment, so it needs a FragmentActivity. Other
            // contexts (services, the settings' PreferenceActivity) ignore a 403.
            if (FragmentActivity.class.isAssignableFrom(getContext().getClass())) {
                ForbiddenDialogFragment dialog = new ForbiddenDialogFragment();
                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Implemented by callers that want to hear back after reauthentication; it is handed to
     * LauncherManager on a 401.
     */
    public static interface UserReauthenticatedCallback {

        public void onUserReauthenticated();

    }
}
