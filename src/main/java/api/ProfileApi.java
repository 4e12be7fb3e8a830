/*
 * Builds the profile requests of the HTTP API as parameter maps and sends them through
 * RequestManager to one URL, where the requesttype parameter names the action. updateProfile
 * passes the caller's ApiCallback straight through. uploadProfileImage sends a file with its
 * parameters and turns the JSON reply into a ResponseListener success or failure. On success it
 * first copies the picture to the local profile picture file. Both request methods use getHeaders.
 */
package api;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

import listeners.ResponseListener;
import network.RequestManager;
import timber.log.Timber;

/**
 * The profile requests of the app's HTTP API (requesttype getProfileInfo, updateProfile,
 * uploadImage, downloadImage), sent through RequestManager.
 */
public final class ProfileApi {

    /**
     * Built once, when the class is initialised, from DialerService.baseUrl, so a later change to
     * that field does not reach this one.
     */
    public static String baseUrl = DialerService.baseUrl + "/profilePictureHandler.do";

    public static HashMap<String, String> getHeaders() {
        // A new map is made on each call, so a caller that adds headers to it does not affect
        // other requests.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Connection", "close");
        return headers;
    }

    public static void updateProfile(String name, String email, String nationality, ApiCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("requesttype", "updateProfile");
        params.put("name", name);
        params.put("emailID", email);
        // A null nationality leaves the key out entirely, while a null name or email is still put
        // into the map.
        if (nationality != null) {
            params.put("nationality", nationality);
        }
        RequestManager.getInstance().sendRequest(baseUrl, params, getHeaders(), callback);
    }

    /** Uploads the picture; once the server has it, it is also the stored own picture. */
    public static void uploadProfileImage(String path, ResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("requesttype", "uploadImage");
        RequestManager.getInstance().sendRequest(baseUrl, params, new File(path), getHeaders(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Only a status of 0 counts as success. Any other status, a missing status key
                    // or a body that is not JSON ends at listener.onFailure below.
                    if (new JSONObject(response).getInt("status") == 0) {
                        // The copy is made before onSuccess, so the listener already finds the new
                        // picture. If copying throws, the catch leads to onFailure instead.
                        NetworkUtil.copyFile(new File(path), FileTransferTask.getProfilePictureFile(AppConfig.getInstance().context, null));
                        listener.onSuccess();
                        return;
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
                listener.onFailure();
            }

            // A cancelled upload tells the listener nothing.
            @Override
            public void onCancel() {
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure();
            }
        });
    }
}
