// Stand-in for Paper's API.
package org.bukkit.event;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventHandler {
    /**
     * Bukkit's annotation also has ignoreCancelled, which this stub lacks.
     */
    EventPriority priority() default EventPriority.NORMAL;
}
