/*
 * CellularNetwork answers here with the network and true, or null and false.
 */
package app.plugin;

public interface NetworkResultListener {
    void onResult(Object network, boolean success);
}
