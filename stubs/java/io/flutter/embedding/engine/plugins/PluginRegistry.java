// Stand-in for the Flutter engine's io.flutter.embedding.engine.plugins.PluginRegistry.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);

    void removeAll();
}
