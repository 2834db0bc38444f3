package ru.ixrovo.jarcus2.interfaces;

/**
 * The interface requires the user to override methods that work with service of printing bank slips
 */
public interface IServiceHelper {
    void initService();
    /**
     * Passes the port, dialog flag and dialog timeout on to the started service.
     */
    void initService(int port, boolean dialogsEnabled, long timeout);
    void releaseService();
    /**
     * Returns whether the service is now considered active.
     */
    boolean startService();
    boolean startService(int port, boolean dialogsEnabled, long timeout);
    boolean stopService();
}
