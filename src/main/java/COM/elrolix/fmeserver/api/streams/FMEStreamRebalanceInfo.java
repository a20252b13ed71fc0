package COM.elrolix.fmeserver.api.streams;

/**
 * A stream together with the number of engines that serve its queue. A stream runs one job per
 * such engine, so the engine count is the number of jobs a rebalance keeps running for it.
 */
public class FMEStreamRebalanceInfo {
	private final IFMEStream stream_;
	private final long engineCount_;
	private final String queueName_;

	public FMEStreamRebalanceInfo(IFMEStream stream, long engineCount, String queueName) {
		stream_ = stream;
		engineCount_ = engineCount;
		queueName_ = queueName;
	}

	public IFMEStream getStream() {
		return stream_;
	}

	public long getTargetJobCount() {
		return engineCount_;
	}

	public String getQueueName() {
		return queueName_;
	}
}
