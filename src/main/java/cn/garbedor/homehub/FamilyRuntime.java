/*
 * Builds the app's shared device model and services from one Context, passing the same gateway and
 * model into the command and assistant controllers. destroy() detaches those two controllers
 * before destroying the gateway and the updater.
 */
package cn.garbedor.homehub;

import android.content.Context;

/** Owns long-lived family services. */
final class FamilyRuntime {
    final DeviceModel model = new DeviceModel();
    final Gateway gateway;
    final CommandCenter commands;
    final AppUpdater updater;
    final AssistantController assistant;
    final SceneShortcuts shortcuts;

    FamilyRuntime(Context context) {
        gateway = new Gateway(context);
        commands = new CommandCenter(context, gateway, model);
        updater = new AppUpdater(context);
        assistant = new AssistantController(gateway, model);
        shortcuts = new SceneShortcuts(context);
    }

    void destroy() {
        commands.detach();
        assistant.detach();
        gateway.destroy();
        updater.destroy();
    }
}
