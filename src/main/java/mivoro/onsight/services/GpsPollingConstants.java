/*
 * Polling intervals in milliseconds: a regular interval of 90 × 1000 = 90000 ms and a fastest
 * interval of 30 × 1000 = 30000 ms.
 */
package mivoro.onsight.services;

public final class GpsPollingConstants {

    private GpsPollingConstants()
    {
        // Throwing here stops instantiation even through reflection.
        throw new AssertionError();
    }


    private static final int MILLISECONDS_PER_SECOND = 1000;

    private static final int UPDATE_INTERVAL_IN_SECONDS = 90; //1.5min

    private static final int FASTEST_INTERVAL_IN_SECONDS = 30; //0.5min


    public static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    public static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

}
