package app.ads2;

/** A callback to receive a single argument. */
public interface Callback<A> {
    void onResult(A arg);
}
