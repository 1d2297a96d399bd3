/*
 * Returns the signing signatures of the named package by asking PackageManager for its info with
 * the GET_SIGNATURES flag. An unknown package name propagates NameNotFoundException to the caller.
 */
package app.emoji;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.util.shared.GeoMath;

/** Reads the signing signatures of an installed package. */
public final class PackageSignatures extends GeoMath {
    @Override
    public final Signature[] getSignatures(final PackageManager packageManager, final String packageName)
            throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNATURES)
                .signatures;
    }
}
