package api.natsuite.natdevice;

/**
 * A device that the game can list and run; AudioDevice is the one for microphones.
 */
public interface MediaDevice {

    String uniqueID ();

    int flags ();

    boolean running ();

    /**
     * Stops capture; running() reports false once this returns.
     */
    void stopRunning ();
}
