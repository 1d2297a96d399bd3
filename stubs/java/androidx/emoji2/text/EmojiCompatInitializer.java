// Stand-in for AndroidX Emoji2's EmojiCompatInitializer (the startup initializer that installs the observer).
package androidx.emoji2.text;

public class EmojiCompatInitializer {
}
