package COM.elrolix.fmeserver.licensing;

/**
 * What the licence server answered to a status request: whether it succeeded, and its message.
 */
public class LicenseRequestStatusResponse
{
    private final boolean success_;
    private final String msg_;

    public LicenseRequestStatusResponse(boolean success, String msg)
    {
        success_ = success;
        msg_ = msg;
    }

    public boolean isSuccess()
    {
        return success_;
    }

    public String getMsg()
    {
        return msg_;
    }
}
