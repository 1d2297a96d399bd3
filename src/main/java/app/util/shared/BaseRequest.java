package app.util.shared;

import org.json.JSONObject;

/** A login SDK request: the app it is for and its JSON body. */
public abstract class BaseRequest {
    public abstract String getAppId();

    public abstract JSONObject toJson();
}
