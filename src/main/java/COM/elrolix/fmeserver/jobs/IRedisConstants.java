package COM.elrolix.fmeserver.jobs;

/**
 * Every internal key starts with the reserved "_" prefix: kAllTags is "_alltags", and engine
 * configuration keys are "_enginecfg_" followed by a suffix. A port of -1 marks an invalid port,
 * and the default timeout is 5000 ms.
 */
public interface IRedisConstants {
  /** Invalid host name for Redis server. */
  final String kRedisInvalidHost = "invalidRedisHost";
  /** Invalid port number of Redis server. */
  final int kRedisInvalidPort = -1;
  /** The default Redis Server Port number. */
  final int kRedisDefaultPort = 6379;
  /** The default Redis Server query Timeout in Milliseconds. */
  final int kRedisDefaultTimeout = 5000;
  /** The default Redis Default Max number of clients. */
  final int kRedisDefaultMaxNumClient = 300;

  /** FME Server config file password for Redis server */
  final String kRedisConfigPassword = "QUEUE_PASSWORD";
  /** FME Server config file Max number of clients for Redis server */
  final String kRedisConfigMaxNumClient = "QUEUE_MAXNUMCLIENT";
  /** A reserved prefix for internal use of Redis keys. */
  static final String kRedisReservedPrefix = "_";

  /** A key to hold the set of all tags. */
  static final String kAllTags = kRedisReservedPrefix + "alltags";
  /** The prefix for keys that store engine configurations. */
  static final String kEngineConfig = kRedisReservedPrefix + "enginecfg_";
  /** The key for repository configuration. */
  static final String kRepositoryConfig = kRedisReservedPrefix + "repositorycfg";
  /** The key to hold time of initialization. */
  static final String kInit = kRedisReservedPrefix + "init";
  /** The prefix for priority zero queue keys. */
  static final String kPriorityZeroQueuePrefix = kRedisReservedPrefix + "pzero_";

}
