/*
 * Keeps the signed-in user and this device's installation record, caches each in a field and
 * stores each on disk as a gzip-compressed Java-serialized file. Every public login and register
 * path wraps its credential in a UserEntity and ends in the private login, which links the
 * credential to an existing user or otherwise signs in, then saves the result and reports it
 * through the RequestContext as an AuthConnectResponse. Installation changes are written to disk
 * first and then pushed to the server by synchronizeInstallation, which keeps at most one server
 * call in flight and folds later calls into one follow-up.
 */
package ly.apps.api.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.cyvonor.rest.marshalling.response.EmptyResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ly.apps.api.entities.AuthAnonymous;
import ly.apps.api.entities.AuthAppsly;
import ly.apps.api.entities.AuthData;
import ly.apps.api.entities.AuthFacebook;
import ly.apps.api.entities.AuthGoogle;
import ly.apps.api.entities.AuthTwitter;
import ly.apps.api.entities.InstallationEntity;
import ly.apps.api.entities.UserEntity;
import ly.apps.api.enums.TypeAuthConnect;
import ly.apps.api.request.RegisterUserServiceRequest;
import ly.apps.api.response.AuthConnectResponse;
import ly.apps.api.services.modules.ModuleManager;
import ly.apps.api.services.modules.RequestContext;
import ly.apps.api.services.persistence.PersistenceCallback;
import ly.apps.api.services.persistence.PersistenceService;

/**
 * One shared instance per injector, so the cached entities and sync flags are shared by every
 * caller.
 */
@Singleton
public class UserService {

    /**
     * Both file names resolve under the app's private files directory; the serialized entities are
     * read back from the same names.
     */
    public static final String FILENAME_INSTALLATION = "__installation_entity__";
    public static final String FILENAME_USER = "__user_entity__";

    @Inject
    ModuleManager moduleManager;
    @Inject
    ContextUtils contextUtils;
    @Inject
    PersistenceService persistenceService;

    /**
     * Null until loaded: getUserEntity fills it lazily from disk, and null there means no user is
     * signed in.
     */
    private UserEntity userEntity;
    private InstallationEntity installationEntity;

    /**
     * True while a create or update installation request is in flight.
     */
    private boolean synchronizingChangesInstallation = false;
    /**
     * Set when a sync is asked for during a request in flight; cleared when the follow-up starts.
     */
    private boolean pendingSynchronizedInstallation = false;

    /**
     * Guice sets the injected fields only after the constructor returns, so loading here uses the
     * passed Context rather than contextUtils.
     */
    @Inject
    public UserService(Context context) {
        createInstallation(context);
    }

    /**
     * Restores the installation from disk or starts a new ANDROID one with no object id, which
     * makes the first sync create it on the server; a new one is not written to disk here.
     */
    public void createInstallation(Context context) {
        File fileInstallationEntity = new File(context.getFilesDir(), FILENAME_INSTALLATION);
        installationEntity = (InstallationEntity) loadSerializableObjectFromDisk(fileInstallationEntity);
        if (installationEntity == null) {
            installationEntity = new InstallationEntity();
            installationEntity.setDeviceType("ANDROID");
        }
    }

    /**
     * Acts only when no user exists, loaded from disk if needed: an anonymous request gets a
     * random UUID as id, any other uses the request's user and password; otherwise it only logs
     * and sends no event.
     */
    public void register(RegisterUserServiceRequest request, RequestContext requestContext) {

        if (getUserEntity() == null) {
            if (request.isAnonymous()) {
                AuthAnonymous authAnonymous = new AuthAnonymous();
                authAnonymous.setId(UUID.randomUUID().toString());
                login(authAnonymous, requestContext);
            } else {
                AuthAppsly authAppsly = new AuthAppsly();
                authAppsly.setUsername(request.getUser());
                authAppsly.setPassword(request.getPassword());
                login(authAppsly, requestContext);
            }
        } else {
            Log.d("appsly", "The user was created. You should remove user before register");
        }
    }

    /**
     * Clears the installation's user id, saves and syncs it, then deletes the user file and field,
     * so the next getUserEntity finds no user.
     */
    public void unregister() {
        installationEntity.setUserId("");
        saveInstallationEntity();
        synchronizeInstallation();

        File fileUserEntity = new File(contextUtils.getContext().getFilesDir(), FILENAME_USER);
        if (fileUserEntity.exists()) {
            fileUserEntity.delete();
        }
        userEntity = null;
    }

    /**
     * Each credential overload puts its credential into a fresh AuthData on a new UserEntity and
     * hands it to the private login.
     */
    public void login(AuthGoogle authGoogle, RequestContext requestContext) {
        UserEntity loginUserEntity = new UserEntity();
        AuthData authData = new AuthData();
        authData.setGoogle(authGoogle);
        loginUserEntity.setAuthData(authData);
        login(loginUserEntity, requestContext);
    }

    public void login(AuthFacebook authFacebook, RequestContext requestContext) {
        UserEntity loginUserEntity = new UserEntity();
        AuthData authData = new AuthData();
        authData.setFacebook(authFacebook);
        loginUserEntity.setAuthData(authData);
        login(loginUserEntity, requestContext);
    }

    public void login(AuthTwitter authTwitter, RequestContext requestContext) {
        UserEntity loginUserEntity = new UserEntity();
        AuthData authData = new AuthData();
        authData.setTwitter(authTwitter);
        loginUserEntity.setAuthData(authData);
        login(loginUserEntity, requestContext);
    }

    public void login(AuthAnonymous authAnonymous, RequestContext requestContext) {
        UserEntity loginUserEntity = new UserEntity();
        AuthData authData = new AuthData();
        authData.setAnonymous(authAnonymous);
        loginUserEntity.setAuthData(authData);
        login(loginUserEntity, requestContext);
    }

    /**
     * This path sets username and password on the entity and leaves its AuthData unset.
     */
    public void login(AuthAppsly authAppsly, RequestContext requestContext) {
        UserEntity loginUserEntity = new UserEntity();
        loginUserEntity.setUsername(authAppsly.getUsername());
        loginUserEntity.setPassword(authAppsly.getPassword());
        login(loginUserEntity, requestContext);
    }

    /**
     * Sends a UserEntity through the same login path; FACEBOOK or TWITTER set their AuthData entry
     * to null explicitly, other values send an AuthData with nothing set.
     */
    public void disconnect(AuthServices authServices, RequestContext requestContext) {
        UserEntity loginUserEntity = new UserEntity();
        AuthData authData = new AuthData();
        if (authServices.equals(AuthServices.FACEBOOK)) {
            authData.setFacebook(null);
        }
        if (authServices.equals(AuthServices.TWITTER)) {
            authData.setTwitter(null);
        }
        loginUserEntity.setAuthData(authData);
        login(loginUserEntity, requestContext);
    }

    /**
     * False when there is no user or no AuthData; otherwise true only if the entry for FACEBOOK,
     * TWITTER or GOOGLE is set, and false for any other value.
     */
    public boolean isConnected(AuthServices authServices) {
        UserEntity user = getUserEntity();
        return user != null &&
                user.getAuthData() != null &&
                ((authServices.equals(AuthServices.FACEBOOK) && user.getAuthData().getFacebook() != null) ||
                        (authServices.equals(AuthServices.TWITTER) && user.getAuthData().getTwitter() != null) ||
                        (authServices.equals(AuthServices.GOOGLE) && user.getAuthData().getGoogle() != null));
    }

    private void login(UserEntity loginUserEntity, final RequestContext requestContext) {

        // An existing user means the credential is linked to that account; with none a login
        // request is made.
        UserEntity user = getUserEntity();
        boolean linking = user != null;
        if (linking) {
            persistenceService.linkAuthData(loginUserEntity.getAuthData(), new PersistenceCallback<UserEntity>() {
                @Override
                public void onResults(UserEntity result) {
                    // The server's user replaces the cached one and is written to disk before any
                    // event is sent.
                    userEntity = result;
                    saveUserEntity();
                    // Events go out only when a RequestContext is given and an AuthConnectResponse
                    // is configured for it; otherwise the result is only stored.
                    if (requestContext != null && requestContext.isEventConfigured(AuthConnectResponse.class)) {
                        AuthConnectResponse authConnectResponse = requestContext.request(AuthConnectResponse.class);
                        authConnectResponse.setId(userEntity.getObjectId());
                        authConnectResponse.setSuccess(true);
                        authConnectResponse.setTypeAuthConnect(TypeAuthConnect.LINKED);
                        requestContext.send(authConnectResponse);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    // In both error callbacks the cached user is left as it was and the event
                    // carries success false with no id.
                    if (requestContext != null && requestContext.isEventConfigured(AuthConnectResponse.class)) {
                        AuthConnectResponse authConnectResponse = requestContext.request(AuthConnectResponse.class);
                        authConnectResponse.setSuccess(false);
                        requestContext.send(authConnectResponse);
                    }
                }
            });
        } else {
            persistenceService.login(loginUserEntity, new PersistenceCallback<UserEntity>() {
                @Override
                public void onResults(UserEntity result) {
                    userEntity = result;
                    saveUserEntity();
                    if (requestContext != null && requestContext.isEventConfigured(AuthConnectResponse.class)) {
                        AuthConnectResponse authConnectResponse = requestContext.request(AuthConnectResponse.class);
                        authConnectResponse.setId(userEntity.getObjectId());
                        authConnectResponse.setSuccess(true);
                        authConnectResponse.setTypeAuthConnect(TypeAuthConnect.NEW_USER);
                        requestContext.send(authConnectResponse);
                    }

                    // Only a changed, non-null user id is copied onto the installation, saved and
                    // synced, so logging in again as the same user makes no installation request.
                    if (userEntity.getObjectId() != null &&
                            !userEntity.getObjectId().equals(installationEntity.getUserId())) {
                        installationEntity.setUserId(result.getObjectId());
                        saveInstallationEntity();
                        synchronizeInstallation();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    if (requestContext != null && requestContext.isEventConfigured(AuthConnectResponse.class)) {
                        AuthConnectResponse authConnectResponse = requestContext.request(AuthConnectResponse.class);
                        authConnectResponse.setSuccess(false);
                        requestContext.send(authConnectResponse);
                    }
                }
            });
        }
    }

    /**
     * At most one create or update request is in flight at a time. A call made meanwhile sets a
     * pending flag, and one follow-up sync runs when that request ends. Several calls made while a
     * request is in flight collapse into that single follow-up.
     */
    private synchronized void synchronizeInstallation() {
        // A call while a request is in flight only sets the pending flag in the else branch; no
        // second request starts.
        if (!synchronizingChangesInstallation) {
            synchronizingChangesInstallation = true;
            // No object id yet means the server has no record, so it is created; once an id is
            // known, changes go through update.
            if (TextUtils.isEmpty(installationEntity.getObjectId())) {
                persistenceService.createInstallation(installationEntity, new PersistenceCallback<InstallationEntity>() {
                    @Override
                    public void onResults(InstallationEntity result) {
                        synchronizingChangesInstallation = false;
                        // Takes the server copy, or only its object id when a local change is
                        // pending, so that later syncs use the update path.
                        if (pendingSynchronizedInstallation) {
                            installationEntity.setObjectId(result.getObjectId());
                        } else {
                            installationEntity = result;
                        }
                        saveInstallationEntity();
                        // The pending check comes after saving, so the object id just received is
                        // on disk before the follow-up sync.
                        if (pendingSynchronizedInstallation) {
                            pendingSynchronizedInstallation = false;
                            synchronizeInstallation();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On an error a pending sync still runs, once, so a change made meanwhile
                        // is not left waiting for a next call that may never come.
                        synchronizingChangesInstallation = false;
                        if (pendingSynchronizedInstallation) {
                            pendingSynchronizedInstallation = false;
                            synchronizeInstallation();
                        }
                    }
                });
            } else {
                // Update returns an empty response, so the local entity stays as it is.
                persistenceService.updateInstallation(installationEntity, new PersistenceCallback<EmptyResponse>() {
                    @Override
                    public void onResults(EmptyResponse result) {
                        synchronizingChangesInstallation = false;
                        if (pendingSynchronizedInstallation) {
                            pendingSynchronizedInstallation = false;
                            synchronizeInstallation();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        synchronizingChangesInstallation = false;
                        if (pendingSynchronizedInstallation) {
                            pendingSynchronizedInstallation = false;
                            synchronizeInstallation();
                        }
                    }
                });
            }
        } else {
            pendingSynchronizedInstallation = true;
        }
    }

    /**
     * Writes the cached user to disk, replacing any previous file; a null user is serialized as
     * null.
     */
    private void saveUserEntity() {
        File fileUserEntity = new File(contextUtils.getContext().getFilesDir(), FILENAME_USER);
        saveSerializableObjectToDisk(userEntity, fileUserEntity);
    }

    private void saveInstallationEntity() {
        File fileInstallationEntity = new File(contextUtils.getContext().getFilesDir(), FILENAME_INSTALLATION);
        saveSerializableObjectToDisk(installationEntity, fileInstallationEntity);
    }

    /**
     * Replaces the cached installation, saves it and syncs it. If a create is in flight, its
     * result then only copies the new object id onto this entity, so these local changes survive
     * and the follow-up sends them as an update.
     */
    public void updateInstallationEntity(InstallationEntity installationEntity) {
        this.installationEntity = installationEntity;
        saveInstallationEntity();
        synchronizeInstallation();
    }

    /**
     * Loads from disk only while the field is null; with no file the field stays null and each
     * later call checks the disk again.
     */
    public UserEntity getUserEntity() {
        if (userEntity == null) {
            File fileUserEntity = new File(contextUtils.getContext().getFilesDir(), FILENAME_USER);
            userEntity = (UserEntity) loadSerializableObjectFromDisk(fileUserEntity);
        }
        return userEntity;
    }

    /**
     * Stores locally only; nothing is sent to the server.
     */
    public void setUserEntity(UserEntity userEntity) {
        this.userEntity = userEntity;
        saveUserEntity();
    }

    public InstallationEntity getInstallationEntity() {
        return installationEntity;
    }

    /**
     * Returns the deserialized object, or null when the file is absent or reading fails; failures
     * are logged, never thrown, and the caller casts the result.
     */
    public Object loadSerializableObjectFromDisk(File fileInstallation) {

        Object result = null;

        if (fileInstallation.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(fileInstallation);
                GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
                ObjectInputStream ois = new ObjectInputStream(gzipInputStream);
                result = ois.readObject();
                // Closing the outer stream closes the GZIP and file streams beneath it.
                ois.close();
            } catch (FileNotFoundException e) {
                Log.d("appsly", "Load Serializable Object Error: file not found for load serializable object from disk");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("appsly", "Load Serializable Object Error: problem save file");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.d("appsly", "Load Serializable Object Error: Class not found");
                e.printStackTrace();
            }
        }
        return result;

    }

    public void saveSerializableObjectToDisk(Object obj, File fileInstallation) {
        try {
            // Deletes and recreates the file before writing; errors are logged, not thrown, so a
            // failed write can leave an empty or partial file.
            fileInstallation.delete();
            fileInstallation.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(fileInstallation);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);
            ObjectOutputStream oos = new ObjectOutputStream(gzipOutputStream);
            oos.writeObject(obj);
            // Flush then close ends the GZIP stream and writes its trailer; without closing, the
            // file would not be a complete gzip stream for the loader.
            oos.flush();
            oos.close();
        } catch (FileNotFoundException e) {
            Log.d("appsly", "Load Serializable Object Error: file not found for save serializable object to disk");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("appsly", "Load Serializable Object Error: on save serializable object");
            e.printStackTrace();
        }
    }
}
