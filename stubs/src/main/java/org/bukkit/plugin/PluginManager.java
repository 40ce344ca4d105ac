/* Stand-in for the Paper server API: registers listeners and hands events to their handlers. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler annotation) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, annotation));
        }
        // The sort is stable: handlers of one priority keep the order they were registered in.
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    /** Hands the event to each handler of its type or a supertype, in priority order. */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.annotation().ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Bukkit.getServer().print("Could not pass " + event.getClass().getSimpleName() + " to "
                        + h.listener().getClass().getSimpleName() + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
