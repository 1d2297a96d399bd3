package app.emoji;

/** Told when the emoji metadata has loaded, or has failed to. */
public interface InitCallback {
    void onInitialized();

    void onFailed();
}
