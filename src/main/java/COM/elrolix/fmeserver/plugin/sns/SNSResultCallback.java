/*
 * Reports success, or failure with an error message and error code.
 */
package COM.elrolix.fmeserver.plugin.sns;

public interface SNSResultCallback {
        public void onSuccess();

        public void onFailure(String errMessage, String errCode);
}
