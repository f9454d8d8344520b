// Stand-in for the Bukkit API (no registry here serves it): the members the plug-in and the stand-in
// server call.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Registers each public @EventHandler method of the listener for the event type it takes. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(plugin, listener, m));
    }

    public void unregisterAll(JavaPlugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Handler h : handlers)
            if (h.method().getParameterTypes()[0].isInstance(event)) h.method().invoke(h.listener(), event);
    }
}
