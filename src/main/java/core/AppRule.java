package core;

/**
 * Marker of the rule objects the servers return (presets, URL settings, schedules, server settings).
 */
public interface AppRule {
}
