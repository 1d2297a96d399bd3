/*
 * Holds the fields of one SDK request, builds a signing input string from them and serializes them
 * to JSON. buildSign joins fields in a fixed order around a caller-supplied key and returns the
 * string without storing it. toJson writes the sign field exactly as the caller set it, so sign
 * must be assigned before serializing. The literal "001" appears both in the signing string and as
 * sdkType in the JSON.
 */
package app.util.shared;

import org.json.JSONException;
import org.json.JSONObject;
import app.common.DataClassUtils;

public final class SdkRequest extends BaseRequest {
    public String appId;
    public String appPackage;
    public String appSign;
    public String clientType;
    public String funcType;
    public String interfaceVersion;
    public String ipv4List;
    public String ipv6List;
    public String mobileBrand;
    public String mobileModel;
    public String mobileSystem;
    public String msgId;
    public String networkType;
    public String operatorType;
    public String scrip;
    public String sdkVersion;
    public String sign;
    public String simOperator;
    public String socketIp;
    public String tempPdr;
    public String timestamp;
    public String userCapaId;
    public String version;
    public String oaid;

    /**
     * Placed into the JSON as a nested object rather than a string.
     */
    public JSONObject riskControlInfo;

    @Override
    public final String getAppId() {
        return this.appId;
    }

    /**
     * The result depends on exact field order, with key placed between timestamp and appPackage,
     * so reordering or adding a field changes the output. Java's StringBuilder appends a null
     * field as the text "null", and the empty literals add nothing.
     */
    public final String buildSign(String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.sdkVersion);
        sb.append(this.appId);
        sb.append("");
        sb.append(this.operatorType);
        sb.append(this.networkType);
        sb.append(this.mobileBrand);
        sb.append(this.mobileModel);
        sb.append(this.mobileSystem);
        sb.append(this.clientType);
        sb.append(this.msgId);
        sb.append(this.timestamp);
        sb.append(key);
        sb.append("");
        sb.append(this.appPackage);
        sb.append(this.appSign);
        sb.append(this.ipv4List);
        sb.append(this.ipv6List);
        // Matches the sdkType value written by toJson.
        sb.append("001");
        sb.append(this.tempPdr);
        sb.append(this.scrip);
        sb.append(this.userCapaId);
        sb.append(this.funcType);
        // The last step passes the builder, socketIp and "0" to DataClassUtils, whose returned
        // string becomes the result.
        return DataClassUtils.appendStringAndSuffix(sb, this.socketIp, "0");
    }

    @Override
    public final JSONObject toJson() {
        // org.json's put with a null value removes the key, so unset fields are left out of the
        // object instead of appearing as null.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("ver", this.version);
            jSONObject.put("sdkver", this.sdkVersion);
            jSONObject.put("targetVersion", "0");
            jSONObject.put("appid", this.appId);
            jSONObject.put("imsi", "");
            jSONObject.put("operatortype", this.operatorType);
            jSONObject.put("networktype", this.networkType);
            jSONObject.put("mobilebrand", this.mobileBrand);
            jSONObject.put("mobilemodel", this.mobileModel);
            jSONObject.put("mobilesystem", this.mobileSystem);
            jSONObject.put("clienttype", this.clientType);
            jSONObject.put("interfacever", this.interfaceVersion);
            jSONObject.put("expandparams", "");
            jSONObject.put("msgid", this.msgId);
            jSONObject.put("timestamp", this.timestamp);
            jSONObject.put("subimsi", "");
            jSONObject.put("sign", this.sign);
            jSONObject.put("apppackage", this.appPackage);
            jSONObject.put("appsign", this.appSign);
            jSONObject.put("ipv4_list", this.ipv4List);
            jSONObject.put("ipv6_list", this.ipv6List);
            jSONObject.put("sdkType", "001");
            jSONObject.put("tempPDR", this.tempPdr);
            jSONObject.put("scrip", this.scrip);
            jSONObject.put("userCapaid", this.userCapaId);
            jSONObject.put("funcType", this.funcType);
            jSONObject.put("socketip", this.socketIp);
            jSONObject.put("riskControlInfo", this.riskControlInfo);
            jSONObject.put("simOperator", this.simOperator);
            jSONObject.put("oaid", this.oaid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    @Override
    public final String toString() {
        // Rebuilds the JSON on each call, so the text reflects the fields' current values.
        return toJson().toString();
    }
}
