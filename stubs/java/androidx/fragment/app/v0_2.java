// Stand-in for AndroidX Fragment's transition implementation (minified name v0_2).
package androidx.fragment.app;

public class v0_2 {
}
