package ecg.flutter.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The plugin's start: Flutter attaches it to the engine, and it creates the two device bridges.
 */
public class EcgBridgePlugin implements FlutterPlugin {

    private EcgPlugin ecgPlugin;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        ecgPlugin = new EcgPlugin(binding.getBinaryMessenger(), binding.getApplicationContext());
        // No field keeps this bridge, and onDetachedFromEngine closes only ecgPlugin.
        new EcgPatchPlugin(binding.getBinaryMessenger(), binding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Ends the ECG link and unregisters its channels, as EcgPluginTest shows.
        ecgPlugin.close();
    }
}
