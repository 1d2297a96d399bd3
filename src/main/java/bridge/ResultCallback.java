package bridge;

public interface ResultCallback {
    void onSuccess(String body);

    void onError(int code, String message);
}
