package app.listeners;

/**
 * Told when the signed-in account has changed, for example after logging out.
 */
public interface AccountChangeListener {
    void onAccountChanged();
}
