/*
 * Process-wide hub through which plugins exchange Signals. Plugins register once into a static
 * list. A broadcast asks each plugin in registration order and stops at the first non-null result,
 * which it returns, so only plugins that answer a request should return non-null. A targeted send
 * reaches the target only when both target and sender are registered, and it always returns null.
 * After destroyInstance, the next getInstance builds a new, empty hub.
 */
package it.galvenex.MondadoriEDU.core;

import android.util.Log;

import java.util.ArrayList;

public class SignalCenter {
  // singleton: una sola istanza per l'esecuzione dell'app
  private static SignalCenter istanza;
  private static ArrayList<IPlugin> lstPlugins;

  private SignalCenter() {
    SignalCenter.lstPlugins = new ArrayList<IPlugin>();
  }

  public static boolean instanceInitialized() {
    return istanza != null;
  }

  public static void destroyInstance() {
    SignalCenter.lstPlugins = null;
    SignalCenter.istanza = null;
  }

  public static SignalCenter getInstance() {
    // The first call creates the hub and its empty plugin list.
    if (istanza == null) {
      istanza = new SignalCenter();
    }
    return istanza;
  }

  public void registerPlugin(IPlugin plugin) {
    // Duplicates are found with equals, so a plugin gets each broadcast once.
    if (!lstPlugins.contains(plugin)) {
      lstPlugins.add(plugin);
      Log.d("MEBOOK", "plugin registered: " + plugin.getName());
    } else {
      Log.w("MEBOOK", "plugin already registered");
    }

  }

  public void unregisterPlugin(IPlugin plugin) {
    lstPlugins.remove(plugin);
  }

  public Object sendSignal(IPlugin sender, Signal message) {
    return sendSignal(sender, null, message);
  }

  /**
   * @param sender the calling plugin, or null
   * @param target if null, broadcasts the message through the plugins
   * @param message the signal to deliver
   */
  public Object sendSignal(IPlugin sender, IPlugin target, Signal message) {
    Log.v("MEBOOK", (sender == null ? "a plugin" : sender.getClass().getSimpleName())
        + " is sending signal "
        + message.getDescription());
    IPlugin plugin;
    Object retVal = null;

    if (target == null) {
      // The size is read again on each pass, so a plugin registered during a broadcast is visited
      // too.
      for (int i = 0; i < lstPlugins.size(); i++) {
        plugin = lstPlugins.get(i);
        retVal = plugin.processSignals(sender, message);
        if (retVal != null)
          return retVal;
      }
      return retVal;
    } else {
      // The target's result is ignored here, so a targeted send returns null.
      if (lstPlugins.contains(target) && lstPlugins.contains(sender))
        target.processSignals(sender, message);
    }
    return retVal;
  }

  public void printAllPlugins() {
    IPlugin plugin;
    for (int i = 0; i < lstPlugins.size(); i++) {
      plugin = lstPlugins.get(i);
    }
  }

}
