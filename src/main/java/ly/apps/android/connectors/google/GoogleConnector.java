/*
 * Signs the user in with a Google account and registers that sign-in with the server. execute runs
 * its callback when both account name and token are stored; otherwise it shows an account picker.
 * The chosen account then flows through invalidateToken and requestToken into
 * saveGoogleAuthOnServer, which sends email, Android id, token and scope to userService.login.
 * Failures come back as unsuccessful AuthConnectResponse events, sent only when the RequestContext
 * has that event configured. All state lives in GoogleAuthPreferences, so it survives process
 * restarts.
 */
package ly.apps.android.connectors.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ly.apps.android.connectors.google.dialogs.AccountsDialog;
import ly.apps.api.context.Operation;
import ly.apps.api.entities.AuthGoogle;
import ly.apps.api.entities.AuthGoogleDevice;
import ly.apps.api.request.ActionRequest;
import ly.apps.api.request.AuthConnectRequest;
import ly.apps.api.request.AuthDisconnectRequest;
import ly.apps.api.response.AuthConnectResponse;
import ly.apps.api.response.AuthDisconnectResponse;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.UserService;
import ly.apps.api.services.modules.RequestContext;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class GoogleConnector {

    public static final String ACCOUNT_TYPE = "com.google";
    public static final String CONTENT_GSERVICE = "content://com.google.android.gsf.gservices";
    public static final String ANDROID_ID = "android_id";

    private FragmentActivity context;
    private GoogleAuthPreferences googleAuthPreferences;
    private final AccountManager accountManager;
    private boolean isDebuggable;

    @Inject
    public GoogleConnector(Context context) {
        this.accountManager = AccountManager.get(context);
        // The context must be a FragmentActivity, because the picker needs its support fragment
        // manager and token requests pass it as the activity. Any other Context throws
        // ClassCastException here.
        this.context = (FragmentActivity) context;
        this.googleAuthPreferences = new GoogleAuthPreferences(context);
        // Tests the debuggable bit of the app flags; it only gates log lines.
        this.isDebuggable = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    @Inject
    ContextUtils contextUtils;

    @Inject
    UserService userService;

    public void onAuthConnectRequest(AuthConnectRequest request, @Operation final RequestContext context) {
        // When no session is stored, execute shows the picker and this callback does not run. The
        // selected account then reaches the server through requestToken, so the caller still gets
        // a response.
        execute(context, new OpenedSessionCallback() {
            @Override
            public void execute() {
                // An open session is sent to the server again, so the caller gets its response
                saveGoogleAuthOnServer(context);
            }
        });
    }

    /**
     * Only the local copies are cleared, so the next execute call shows the account picker. The
     * response is created from the context and returned rather than sent.
     */
    public AuthDisconnectResponse onAuthDisconnectRequest(AuthDisconnectRequest request, @Operation final RequestContext context) {
        final AuthDisconnectResponse response = context.request(AuthDisconnectResponse.class);
        googleAuthPreferences.setUser(null);
        googleAuthPreferences.setToken(null);
        return response;
    }

    public void execute(final RequestContext context, final OpenedSessionCallback callback) {
        // Both values are needed. A user without a token, as left by invalidateToken or a failed
        // token request, also opens the picker.
        if (googleAuthPreferences.getUser() == null || googleAuthPreferences.getToken() == null) {
            AccountsDialog accountsDialog = new AccountsDialog(accountManager, new AccountsDialog.AccountListener() {
                @Override
                public void onSelectedAccount(Account account) {
                    googleAuthPreferences.setUser(account.name);
                    // The old token is removed from the AccountManager cache before a new one is
                    // requested, so the same cached token is not handed back.
                    invalidateToken();
                    requestToken(context);
                }
            });
            // Cancelling the dialog calls no listener, so this request gets no response.
            accountsDialog.show(this.context.getSupportFragmentManager(), "accounts");
        } else {
            callback.execute();
        }
    }

    /**
     * Runs the same sequence as choosing an account in the picker, with the name taken from the
     * request. The name is not checked here; requestToken sends a failure if no device account
     * matches.
     */
    public void onActionSetUser(ActionRequest<String> request, @Operation final RequestContext context) {
        googleAuthPreferences.setUser(request.getData());
        invalidateToken();
        requestToken(context);
    }

    /**
     * If the stored user matches no account on the device, no token is requested and a failure
     * response is sent instead.
     */
    private void requestToken(final RequestContext context) {
        String email = googleAuthPreferences.getUser();
        Account userAccount = getAccount(email);
        if (userAccount == null) {
            if (context != null && context.isEventConfigured(AuthConnectResponse.class)) {
                AuthConnectResponse response = context.request(AuthConnectResponse.class);
                response.setSuccess(false);
                context.send(response);
            }
            return;
        }
        // Passing the activity lets AccountManager show the consent screen itself when the scope
        // needs approval. The callback runs on the main thread because the handler is null.
        // getResult does not block there because the future has already finished.
        accountManager.getAuthToken(userAccount, contextUtils.getString("oauth_scopes"), null, this.context, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    if (isDebuggable) {
                        Log.d(GoogleConnector.this.getClass().getName(), "New token received");
                    }
                    // The token is stored first because saveGoogleAuthOnServer reads it back from
                    // preferences to build the device entry.
                    googleAuthPreferences.setToken(token);
                    saveGoogleAuthOnServer(context);
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                    if (context != null && context.isEventConfigured(AuthConnectResponse.class)) {
                        AuthConnectResponse response = context.request(AuthConnectResponse.class);
                        response.setSuccess(false);
                        // Only cancellation adds an extra, so callers can tell a declined prompt
                        // from I/O or authenticator failures, which send a bare failure.
                        response.setExtra("OperationCanceledException");
                        context.send(response);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (context != null && context.isEventConfigured(AuthConnectResponse.class)) {
                        AuthConnectResponse response = context.request(AuthConnectResponse.class);
                        response.setSuccess(false);
                        context.send(response);
                    }
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                    if (context != null && context.isEventConfigured(AuthConnectResponse.class)) {
                        AuthConnectResponse response = context.request(AuthConnectResponse.class);
                        response.setSuccess(false);
                        context.send(response);
                    }
                }
            }
        }, null);
    }

    /**
     * Removes any stored token from the AccountManager cache, then clears it locally in every
     * case, so getToken returns null afterwards.
     */
    private void invalidateToken() {
        AccountManager accountManager = AccountManager.get(context);
        String authToken = googleAuthPreferences.getToken();
        if (!TextUtils.isEmpty(authToken)) {
            accountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
            if (isDebuggable) {
                Log.d(getClass().getName(), "Invalidating token");
            }
        }
        googleAuthPreferences.setToken(null);
    }

    /**
     * Builds the login payload from preferences: one device entry with the Android id, stored
     * token, model name and the single OAuth scope string. Without an Android id, userService is
     * not called; a failure carrying AndroidIdNotFoundException is sent instead.
     */
    public void saveGoogleAuthOnServer(RequestContext context) {
        String androidId = getAndroidId(this.context);
        if (TextUtils.isEmpty(androidId)) {
            if (context != null && context.isEventConfigured(AuthConnectResponse.class)) {
                AuthConnectResponse response = context.request(AuthConnectResponse.class);
                response.setSuccess(false);
                response.setExtra("AndroidIdNotFoundException");
                context.send(response);
            }
        } else {
            AuthGoogle authGoogle = new AuthGoogle();
            authGoogle.setEmail(googleAuthPreferences.getUser());
            List<AuthGoogleDevice> devices = new ArrayList<AuthGoogleDevice>();
            AuthGoogleDevice authGoogleDevice = new AuthGoogleDevice();
            authGoogleDevice.setDeviceId(androidId);
            authGoogleDevice.setSecretToken(googleAuthPreferences.getToken());
            authGoogleDevice.setName(Build.MODEL);
            // Double-brace initialisation: an anonymous ArrayList subclass whose initialiser adds
            // the scope, so the list holds exactly one entry.
            authGoogleDevice.setPermissions(new ArrayList<String>() {{
                add(contextUtils.getString("oauth_scopes"));
            }});
            devices.add(authGoogleDevice);
            authGoogle.setDevices(devices);
            userService.login(authGoogle, context);
        }
    }

    /**
     * Queries the Google services content provider with android_id as the selection argument and
     * reads column 1. It converts that decimal number to upper-case hex, so 255 becomes FF. Any
     * exception, including a non-numeric value, is printed and null is returned. Null is also
     * returned when no row or fewer than two columns come back.
     */
    public static String getAndroidId(Context context) {
        String[] params = {ANDROID_ID};
        String androidId = null;
        try {
            final Cursor cursor = context.getContentResolver()
                    .query(Uri.parse(CONTENT_GSERVICE), null, null, params, null);

            if (null != cursor && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                androidId = Long.toHexString(Long.parseLong(cursor.getString(1))).toUpperCase();
            }
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return androidId;
    }

    /**
     * Matches the exact, case-sensitive name among Google accounts. A null name matches nothing,
     * so the result is null and requestToken reports failure.
     */
    private Account getAccount(String accountName) {
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        Account account = null;
        for (Account a : accounts) {
            if (a.name.equals(accountName)) {
                account = a;
                break;
            }
        }
        return account;
    }

    /**
     * Run by execute only when a user and token are already stored.
     */
    public static interface OpenedSessionCallback {
        public void execute();
    }

}
