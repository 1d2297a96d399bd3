/*
 * Builds the emoji configuration by finding a system-installed emoji font provider and packaging
 * its authority, package and signing certificates into a font request. The request goes to a
 * FontMetadataLoader, which fetches and parses the font later.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.provider.FontRequest;

import app.emoji.EmojiConfig;
import app.emoji.FontMetadataLoader;
import app.emoji.PackageSignatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ConfigFactory {
    /** The config for the system's emoji font provider, or null when the device has none. */
    public static EmojiConfig create(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Asks the package manager for content providers that answer the emoji font action; no
        // results means the loop is skipped and null is returned.
        for (ResolveInfo info : packageManager.queryIntentContentProviders(
                new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)) {
            ProviderInfo provider = info.providerInfo;
            // Providers from non-system apps, or with no provider or application info, are passed
            // over.
            if (provider == null || provider.applicationInfo == null
                    || (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            try {
                List<byte[]> certificates = new ArrayList<>();
                // The provider package's signatures become the certificate bytes the font request
                // checks the provider against.
                for (Signature signature : new PackageSignatures().getSignatures(packageManager, provider.packageName)) {
                    certificates.add(signature.toByteArray());
                }
                // The certificates form one set, wrapped as a singleton list; the first qualifying
                // provider wins.
                return new EmojiConfig(new FontMetadataLoader(context, new FontRequest(provider.authority,
                        provider.packageName, "emojicompat-emoji-font", Collections.singletonList(certificates))));
            } catch (PackageManager.NameNotFoundException e) {
                // A package that can't be found ends the search with null rather than trying the
                // next provider.
                return null;
            }
        }
        return null;
    }
}
