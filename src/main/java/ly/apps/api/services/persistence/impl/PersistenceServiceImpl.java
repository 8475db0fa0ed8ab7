/*
 * Each public method gets the REST proxy, which is created once on first use. It wraps the
 * caller's callback in a PersistenceResponseCallback, which adds the session-token header and maps
 * the HTTP status to onResults or onError. Login and link also wrap the callback in
 * keepSessionToken, so the token their answer returns is stored on this instance and used by every
 * later call. Until a token is stored, getSessionToken asks the user service through a provider
 * each time.
 */
package ly.apps.api.services.persistence.impl;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Provider;

import it.cyvonor.rest.client.APIPostParams;
import it.cyvonor.rest.marshalling.response.EmptyResponse;
import it.cyvonor.rest.misc.CountingOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import ly.apps.android.rest.client.Callback;
import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.client.RestClient;
import ly.apps.android.rest.client.RestServiceFactory;
import ly.apps.android.rest.client.annotations.Body;
import ly.apps.android.rest.client.annotations.POST;
import ly.apps.android.rest.client.annotations.PUT;
import ly.apps.android.rest.client.annotations.Path;
import ly.apps.android.rest.client.annotations.RestService;
import ly.apps.api.entities.AuthData;
import ly.apps.api.entities.InstallationEntity;
import ly.apps.api.entities.UserEntity;
import ly.apps.api.models.FileUpload;
import ly.apps.api.request.UserStatsRequest;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.UserService;
import ly.apps.api.services.persistence.PersistenceCallback;
import ly.apps.api.services.persistence.PersistenceService;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHeader;

/**
 * Sends the users, installations, stats and uploads calls to the backend named by the string
 * resource appsly_api_endpoint, through the injected RestClient. Every call but login carries the
 * session token as X-Appsly-Session-Token: the one of the last login or link, or else the stored
 * user's, the same token the subclasses send on their own calls.
 */
public class PersistenceServiceImpl implements PersistenceService {

    /**
     * Proxied by RestServiceFactory; each path is relative to the endpoint read in getAPI.
     */
    @RestService
    public interface PersistenceAPI {

        @POST("/users/login")
        void login(@Body UserEntity userEntity, Callback<UserEntity> c);

        @POST("/users/link")
        void linkAuthData(@Body AuthData authData, Callback<UserEntity> c);

        @POST("/installations")
        void createInstallation(@Body InstallationEntity installationEntity, Callback<InstallationEntity> c);

        /**
         * The path takes the entity's own objectId, so only an installation already created and
         * given an id can be addressed.
         */
        @PUT("/installations/{objectId}")
        void updateInstallation(@Path("objectId") String objectId, @Body InstallationEntity installationEntity, Callback<EmptyResponse> c);

        @POST("/users/stats")
        void usersStats(@Body UserStatsRequest request, Callback<EmptyResponse> c);

        /**
         * The body is the file itself, not JSON.
         */
        @POST("/files")
        void upload(@Body HttpEntity file, Callback<FileUpload> c);
    }

    @Inject
    private ContextUtils contextUtils;

    @Inject
    private RestClient restClient;

    /**
     * Resolved only inside getSessionToken, when no token has been stored yet.
     */
    @Inject
    private Provider<UserService> userServiceProvider;

    private PersistenceAPI persistenceAPI;

    /**
     * Token from the last login or link answer; null until one of them succeeds.
     */
    private String sessionToken;

    @Override
    public void login(UserEntity userEntity, final PersistenceCallback<UserEntity> callback) {
        // Login passes a null token, so no session header is sent, and the answer's token is kept.
        getAPI().login(userEntity, new PersistenceResponseCallback<UserEntity>(getContext(), null, keepSessionToken(callback)) {});
    }

    @Override
    public void linkAuthData(AuthData authData, final PersistenceCallback<UserEntity> callback) {
        // Linking sends the current token and keeps the fresh one that comes back.
        getAPI().linkAuthData(authData, new PersistenceResponseCallback<UserEntity>(getContext(), getSessionToken(), keepSessionToken(callback)) {});
    }

    @Override
    public void createInstallation(InstallationEntity installationEntity, PersistenceCallback<InstallationEntity> callback) {
        getAPI().createInstallation(installationEntity, new PersistenceResponseCallback<InstallationEntity>(getContext(), getSessionToken(), callback) {});
    }

    @Override
    public void updateInstallation(InstallationEntity installationEntity, PersistenceCallback<EmptyResponse> callback) {
        getAPI().updateInstallation(installationEntity.getObjectId(), installationEntity,
                new PersistenceResponseCallback<EmptyResponse>(getContext(), getSessionToken(), callback) {});
    }

    @Override
    public void usersStats(UserStatsRequest request, PersistenceCallback<EmptyResponse> callback) {
        getAPI().usersStats(request, new PersistenceResponseCallback<EmptyResponse>(getContext(), getSessionToken(), callback) {});
    }

    /**
     * The file goes out whole as the request body (never multipart), labelled with the params'
     * content type; the params hear of each chunk written.
     */
    @Override
    public void upload(final File file, final APIPostParams params, PersistenceCallback<FileUpload> callback) {
        // Wraps the output stream so every byte written is counted against params, with
        // file.length() as the total.
        FileEntity entity = new FileEntity(file) {
            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                super.writeTo(new CountingOutputStream(outstream, params, file.length()));
            }
        };
        entity.setContentType(params.getContentType());
        getAPI().upload(entity, new PersistenceResponseCallback<FileUpload>(getContext(), getSessionToken(), callback) {});
    }

    private PersistenceCallback<UserEntity> keepSessionToken(final PersistenceCallback<UserEntity> callback) {
        return new PersistenceCallback<UserEntity>() {
            @Override
            public void onResults(UserEntity results) {
                // A null result leaves the stored token as it was. A result whose token is null
                // clears it, so getSessionToken falls back to the user service again.
                if (results != null) {
                    sessionToken = results.getSessionToken();
                }
                // The token is stored before the caller's callback runs, so any call made from
                // that callback already carries the new token.
                callback.onResults(results);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        };
    }

    private String getSessionToken() {
        // Example: before any login here, a stored user with token "t" gives "t"; with no stored
        // user the result is null and no header is sent.
        if (sessionToken == null) {
            UserEntity userEntity = userServiceProvider.get().getUserEntity();
            return userEntity != null ? userEntity.getSessionToken() : null;
        }
        return sessionToken;
    }

    private Context getContext() {
        // Callbacks get the application context rather than whatever context ContextUtils holds.
        return contextUtils.getContext().getApplicationContext();
    }

    /**
     * Synchronized so that two first calls don't build two proxies; the endpoint resource is read
     * only once, on that first call.
     */
    private synchronized PersistenceAPI getAPI() {
        if (persistenceAPI == null) {
            persistenceAPI = RestServiceFactory.getService(contextUtils.getString("appsly_api_endpoint"), PersistenceAPI.class, restClient);
        }
        return persistenceAPI;
    }

    /**
     * Passes a 2xx answer to onResults and anything else to onError. Subclass it with the concrete
     * type ({@code new PersistenceResponseCallback<UserEntity>(...) {}}) so the body is read into it.
     */
    private static abstract class PersistenceResponseCallback<T> extends Callback<T> {

        private final PersistenceCallback<T> persistenceCallback;

        PersistenceResponseCallback(Context context, String sessionToken, PersistenceCallback<T> persistenceCallback) {
            super(context);
            this.persistenceCallback = persistenceCallback;
            // A null or empty token adds no header, which is the case for login.
            if (!TextUtils.isEmpty(sessionToken)) {
                setAdditionalHeaders(new Header[] { new BasicHeader("X-Appsly-Session-Token", sessionToken) });
            }
        }

        @Override
        public void onResponse(Response<T> response) {
            // Example: 204 with no error goes to onResults, even with a null result; 200 with an
            // error goes to onError with that error; 404 with no error becomes an IOException
            // reading "HTTP 404".
            if (response.getStatusCode() >= 200 && response.getStatusCode() < 300 && response.getError() == null) {
                persistenceCallback.onResults(response.getResult());
            } else {
                persistenceCallback.onError(response.getError() != null ? response.getError()
                        : new IOException("HTTP " + response.getStatusCode()));
            }
        }
    }
}
