// Stand-in for the Metrix SDK's entry point (the SDK is not served here): it keeps the
// attribution listener, and attributionChanged hands it attribution as the SDK would.
package ir.metrix;

public class Metrix {
    private static OnAttributionChangedListener listener;

    public static void setOnAttributionChangedListener(OnAttributionChangedListener attributionListener) {
        listener = attributionListener;
    }

    public static void attributionChanged(AttributionData data) {
        if (listener != null)
            listener.onAttributionChanged(data);
    }
}
