/*
 * Runs as a standalone publisher process that listens for UDP datagrams on a port chosen per
 * publication. onStartup creates the UDPServer, then configPublisher stops every listener, clears
 * the publication dictionaries and starts a listener for each publication.
 * onAdd/onRemovePublication do the same for a single publication, keyed by its name. The port
 * comes from the UDP_PORT property and travels with the assigned topics in a UDPConfig. Each
 * publication's status is set Valid or Invalid depending on whether its listener started, and
 * onTest checks a port without starting a listener.
 */
package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.fmeserver.relay.plugin.udp.UDPListenerThread;
import COM.elrolix.fmeserver.relay.plugin.udp.UDPServer;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.net.DatagramSocket;
import java.util.List;

/**
 * Publisher plugin to handle UDP messages
 *
 */
public class FMEPublisherPluginUDP extends FMEPublisherPluginBase implements IFMEPublisherListener,IUtilityConstants,IFMERelayConstants,IFMEPublisherPluginConstants,IFMEPublisherPluginUDPConstants {

	/**
	 * Non-static inner class holding one publication's listener settings. udpPort stays 0 and
	 * topicNames stays null unless configUDPProperties fills them.
	 */
	public class UDPConfig{
		public int udpPort = 0;
		public List<String> topicNames = null;
	}

	/**
	 * Set in onStartup. configPublisher, addPublication and removePublication assume it exists,
	 * while onShutdown checks for null.
	 */
	private UDPServer udpServer_ = null;

	/**
	 * main entry point. 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			FMEPublisherPluginUDP publisher = new FMEPublisherPluginUDP();
			// Any exception from init is printed and ends the process with status 1.
			publisher.init(args, publisher);
		} catch (Exception e) {
            e.printStackTrace();
			System.exit(1);
		}
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onStartup(COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig)
	 */
	public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration) {
		IFMEPublisher publisher = configuration.getPublisher();
		messageLogger_.inform(kResOnStartup,
				new Object[] {publisher.getName()});

		// Must exist before configPublisher, which starts by stopping all of its listeners.
		udpServer_ = new UDPServer(this);
		configPublisher(configuration);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onRelay(COM.elrolix.fmeserver.api.relay.IFMERelay)
	 */
	@Override
	public FMEPublisherStatus onRelay(IFMERelay relay) {
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onAddPublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	@Override
	public FMEPublisherStatus onAddPublication(IFMEPublication publication) {
		addPublication(publication);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onRemovePublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	@Override
	public FMEPublisherStatus onRemovePublication(IFMEPublication publication) {
		removePublication(publication);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onConfigure(COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig)
	 */
	@Override
	public FMEPublisherStatus onConfigure(IFMEPublisherConfig configuration) {
		// No new server is made here; the existing one is stopped and every publication is
		// restarted.
		configPublisher(configuration);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onTest(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	@Override
	public FMEPublisherStatus onTest(IFMEPublication publication) {
		try {
			// A test has no registered publication callback, so the logger comes from
			// LogCallback.noop, built on the plugin's message logger.
			LogCallback logger = LogCallback.noop(messageLogger_);
			UDPConfig udpConfig = configUDPProperties(publication,logger);
			// A negative port is refused before any socket work. An unparsable one has already
			// thrown FMEServerException, which is caught below as invalid.
			if (udpConfig.udpPort < 0)
				return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidPort));
			
			// Listeners are looked up by the port number as a string. An existing listener on this
			// port passes if it belongs to the same publication, for example when retesting a
			// running one, and is reported as in use otherwise.
			UDPListenerThread listenerThread = udpServer_.getUDPThread(String.valueOf(udpConfig.udpPort)); 
			if (listenerThread != null) {
				if (!listenerThread.getPublicationName().equals(publication.getName()))
					return invalidStatus(messageLogger_.getMessageResourceString(kResPortInUse));
				return validStatus();
			}
			
			// Binding and then closing a throwaway socket shows the port can be bound. A bind
			// failure, or a port above 65535 that makes DatagramSocket throw
			// IllegalArgumentException, is caught below and reported with its message.
			try(final DatagramSocket ignored = new DatagramSocket(udpConfig.udpPort)){ /*binding the socket checks that the port is usable*/
				return validStatus();
			}
		} catch (Exception e) {
			return invalidStatus(e.getLocalizedMessage());
		}
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onShutdown()
	 */
	@Override
	public FMEPublisherStatus onShutdown() {
		messageLogger_.inform(kResOnShutdown, new Object[0]);
		if(udpServer_ != null) {
			udpServer_.stopAll();
		}
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}
	
	private void configPublisher(IFMEPublisherConfig publisherConfig) {
		messageLogger_.inform(kResOnConfigure,
				new Object[] {publisherConfig.getPublisher().getName()});
		// All listeners are stopped and the dictionaries cleared before re-adding, so publications
		// dropped from the configuration stay stopped.
		udpServer_.stopAll();
		clearPublicationDicts();
		List<IFMEPublication> publications = publisherConfig.getPublications();
		for (IFMEPublication publication: publications) {
			addPublication(publication);
		}
	}
	
	private void addPublication(IFMEPublication publication) {
		messageLogger_.inform(kResOnAddPublication,
				new Object[] {publication.getName()});
		LogCallback logger = createLogCallback(publication);
		try {
			UDPConfig udpConfig = configUDPProperties(publication,logger);
			// The listener starts before registration, so a publication whose port cannot be read
			// or whose start throws FMEServerException never enters the dictionaries. Its status
			// is set Invalid with the skip message instead of Valid.
			udpServer_.start(udpConfig, publication.getName(), logger, publication.isAutomationComponent());
			addPublicationToDicts(publication);
			addLogCallback(publication,logger);
			setStatus(publication.getName(),new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
		} catch (FMEServerException e) {
			String message = logger.getMessage(kResSkipPublication, new Object[] {e.getLocalizedMessage()});
			logger.warn(message);
			setStatus(publication.getName(),new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, message));
		}
	}
	


	private void removePublication(IFMEPublication publication) {
		removeLogCallback(publication);
		messageLogger_.inform(kResOnRemovePublication,
				new Object[] {publication.getName()});
		// The listener is stopped by publication name before the dictionary entry is removed.
		udpServer_.stop(publication.getName());
		removePublicationFromDict(publication);
	}
	
	/**
	 * A missing UDP_PORT leaves the port at the default 0. Example: "9000" gives 9000, while "90a"
	 * throws NumberFormatException, which is logged and wrapped.
	 */
	private UDPConfig configUDPProperties(IFMEPublication config, LogCallback logger) throws FMEServerException {
		UDPConfig udpConfig = new UDPConfig();
		udpConfig.topicNames = config.getAssignedTopics();
		IFMEPropertyAccessor propAcc = config.getPropertyAccessor();
		String udpPort = propAcc.getProperty(
				"FMEPUBLISHERDATA",
				"UDP_PORT");
		if (udpPort != null) {
			try {
				udpConfig.udpPort = Integer.valueOf(udpPort);
			}
			catch (NumberFormatException e) {
				// Note: don't throw NumberFormatException because caller expects FMEServerException
				logger.error(e.getLocalizedMessage());
				throw new FMEServerException(e);
			}
		}		
		return udpConfig;
	}

	
	/**
	 * Adds nothing to the base constructor; all state is set up in onStartup.
	 */
	public FMEPublisherPluginUDP() {
		super();
	}
}
