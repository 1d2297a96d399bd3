// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine (plugins and Dart executor).
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final PluginRegistry registry = new PluginRegistry() {
        public void add(FlutterPlugin plugin) {
            for (FlutterPlugin p : plugins) {
                if (p.getClass() == plugin.getClass()) {
                    return;
                }
            }
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
        }

        public void removeAll() {
            for (FlutterPlugin p : new ArrayList<>(plugins)) {
                plugins.remove(p);
                p.onDetachedFromEngine(binding);
            }
        }
    };

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    public PluginRegistry getPlugins() {
        return registry;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * Only detaches the plugins here; Flutter's destroy also tears down its Dart executor and
     * native engine.
     */
    public void destroy() {
        registry.removeAll();
    }
}
