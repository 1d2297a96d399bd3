// Stand-in for AndroidX Lifecycle's Observer (minified name D_2).
package androidx.lifecycle;

public interface D_2 {
}
