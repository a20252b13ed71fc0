/*
 * Reports an outcome: success, or failure with a resource key.
 */
package COM.elrolix.fmeserver.plugin;

public interface ResultCallback {
    public void onSuccess();
    public void onFailure(String resourceKey);
}
