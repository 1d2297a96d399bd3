package bridge;

public interface JsonCallback {
    void onResult(String json);
}
