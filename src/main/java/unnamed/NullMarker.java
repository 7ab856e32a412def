package unnamed;

/**
 * Marker class to represent a null value in scripts.
 */
public final class NullMarker {
    /**
     * Scripts that print or concatenate the marker see the text null.
     */
    public final String toString() {
        return "null";
    }
}
