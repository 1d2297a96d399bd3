// Stand-in for an AppCompat marker interface (minified name C_2) that the hub implements.
package androidx.appcompat.widget;

public interface C_2 {
}
