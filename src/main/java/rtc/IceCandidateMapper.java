/*
 * Turns WebRTC ICE candidates into the JSON text the call signalling sends. Each candidate becomes
 * an object holding label (the m-line index), id (the media id) and candidate (the SDP line),
 * either alone or as one element of an array.
 */
package rtc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/** ICE candidates as the JSON text the call signalling carries. */
public final class IceCandidateMapper {
    public static String serialize(IceCandidate candidate) {
        return toJson(candidate).toString();
    }

    public static String candidatesToString(IceCandidate[] candidates) {
        JSONArray array = new JSONArray();
        for (IceCandidate candidate : candidates) array.put(toJson(candidate));
        return array.toString();
    }

    private static JSONObject toJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            // A JSONException is swallowed, so a put that fails leaves an object holding only the
            // keys set before it.
            json.put("label", candidate.sdpMLineIndex).put("id", candidate.sdpMid).put("candidate", candidate.sdp);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
