package COM.elrolix.fmeserver.api.namedconnection;

/**
 * How a token service gives the expiry time of its tokens: a duration, a date or a timestamp.
 */
public enum FMETimeType {
	TIMEDURATION, TIMEDATE, TIMESTAMP
}
