package app.emoji;

/** How the emoji metadata is loaded. */
public final class EmojiConfig {
    public final LoaderCallback metadataLoader;

    public EmojiConfig(LoaderCallback metadataLoader) {
        this.metadataLoader = metadataLoader;
    }
}
