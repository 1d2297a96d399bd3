// Stand-in for AndroidX Fragment's transition info (minified name m_2).
package androidx.fragment.app;

public class m_2 {
    /** Whether the transition is a pop. */
    public boolean o;
}
