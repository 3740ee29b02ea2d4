package uk.co.beldanor.lib.networking;

import org.json.JSONObject;

/**
 * Reading of the server's replies.
 */
public class APIURL {

    /**
     * True when the reply's "success" is 1, "1" or true; false for null.
     */
    public static boolean isResponseSuccessful(JSONObject response) {
        if (response == null) {
            return false;
        }
        String success = String.valueOf(response.opt("success"));
        return "1".equals(success) || "true".equals(success);
    }
}
