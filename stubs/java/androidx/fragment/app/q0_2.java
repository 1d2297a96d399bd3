// Stand-in for AndroidX Fragment's transition support (minified name q0_2).
package androidx.fragment.app;

public final class q0_2 {
    public static v0_2 a = new v0_2();
}
