package app.location;

/**
 * Called once per request, on the thread of the handler given to LocationFetcher.request.
 */
public interface LocationListener {
    /**
     * The location, or null when none could be had.
     */
    void onReceiveLocation(LocationInfo location);
}
