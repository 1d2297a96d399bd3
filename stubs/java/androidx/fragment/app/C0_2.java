// Stand-in for AndroidX Fragment's fragment-state operation (minified name C0_2).
package androidx.fragment.app;

public class C0_2 {
    public final Fragment c;

    public C0_2(Fragment c) {
        this.c = c;
    }
}
