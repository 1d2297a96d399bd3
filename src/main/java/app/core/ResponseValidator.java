package app.core;

import org.json.JSONObject;

/**
 * Decides whether the API server accepted a request: a 2xx status and a JSON body whose "code" is
 * SUCCESS_CODE.
 */
public final class ResponseValidator {
    public static final int SUCCESS_CODE = 200;

    public static boolean validate(int status, String body) {
        if (status < 200 || status > 299 || body == null) return false;
        try {
            Object code = new JSONObject(body).opt("code");
            return code instanceof Number && ((Number) code).doubleValue() == SUCCESS_CODE;
        } catch (Exception e) {
            return false;
        }
    }
}
