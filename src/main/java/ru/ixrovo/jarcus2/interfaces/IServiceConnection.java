package ru.ixrovo.jarcus2.interfaces;

/**
 * The interface requires the user to override method works with service of printing bank slips
 */
public interface IServiceConnection {
    /**
     * Called once the bound service is available.
     */
    void onConnected();
    /**
     * Called when the service connection is lost.
     */
    void onDisconnected();
}
