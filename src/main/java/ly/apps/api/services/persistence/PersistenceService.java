package ly.apps.api.services.persistence;

import it.cyvonor.rest.client.APIPostParams;
import it.cyvonor.rest.marshalling.response.EmptyResponse;

import java.io.File;

import ly.apps.api.entities.AuthData;
import ly.apps.api.entities.InstallationEntity;
import ly.apps.api.entities.UserEntity;
import ly.apps.api.models.FileUpload;
import ly.apps.api.request.UserStatsRequest;

/**
 * The backend calls for users, installations, stats and file uploads.
 */
public interface PersistenceService {

    /**
     * Signs in with the user's credentials or auth data, creating the user when it is new; the
     * answer carries the user's object id and session token.
     */
    public void login(UserEntity userEntity, PersistenceCallback<UserEntity> callback);

    /**
     * Adds the auth data to the signed-in user, or signs in with it when the session is no longer
     * valid; the answer carries a fresh session token.
     */
    public void linkAuthData(AuthData authData, PersistenceCallback<UserEntity> callback);

    /**
     * The answer is the stored installation, with its object id.
     */
    public void createInstallation(InstallationEntity installationEntity, PersistenceCallback<InstallationEntity> callback);

    /**
     * Needs the installation's object id, which goes into the URL path.
     */
    public void updateInstallation(InstallationEntity installationEntity, PersistenceCallback<EmptyResponse> callback);

    /**
     * Sends the counts as given; clearing them is left to the caller.
     */
    public void usersStats(UserStatsRequest request, PersistenceCallback<EmptyResponse> callback);

    /**
     * Sends the file's bytes with the params' content type, reporting progress to the params; the
     * answer holds the URL the file is served at.
     */
    public void upload(File file, APIPostParams params, PersistenceCallback<FileUpload> callback);

}
