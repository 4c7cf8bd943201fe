package app.listeners;

/**
 * Told when a setting that the screens depend on has changed.
 */
public interface SettingsChangeListener {
    void onSettingsChanged();
}
