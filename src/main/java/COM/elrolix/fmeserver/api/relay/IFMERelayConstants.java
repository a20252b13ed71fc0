package COM.elrolix.fmeserver.api.relay;

/**
 * Constants of the relay package. Publisher plug-ins implement this interface to have them in
 * scope unqualified.
 */
public interface IFMERelayConstants
{
	/**
	 * Property categories of a publisher definition: FMEPUBLISHERSCHEMA holds the schema of the
	 * publisher's parameters, FMEPUBLISHERDATA their values.
	 */
	public static final String kPropFMEPublisherSchema = "FMEPUBLISHERSCHEMA";
	public static final String kPropFMEPublisherData = "FMEPUBLISHERDATA";
}
