/*
 * Checks that every dataset named in a workspace's property categories exists among the
 * workspace's own source or destination datasets, and throws an UNPROCESSABLE_REQUEST error if any
 * do not. It first collects the real dataset names into two sets. It then builds two lazy streams
 * of names that have no match: writers named by OUTPUT_WRITER and readers named by HTTP_DATASET.
 * These are merged, deduplicated and turned into readable labels for the error message.
 */
package COM.elrolix.fmeserver.repositories;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.fmeserver.api.IFMEDataset;
import COM.elrolix.utility.MessageLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class WorkspaceDatasetValidator {
	public static void ensureRequiredDatasetsPresent(Map<String,String> datasetDescriptions, FMEWorkspace workspace, MessageLogger logger) throws FMEServerException {
		Set<String> destinationDatasetNames = workspace.getDestinationDatasets().stream().map(IFMEDataset::getName).collect(Collectors.toCollection(HashSet::new));
		Set<String> sourceDatasetNames = workspace.getSourceDatasets().stream().map(IFMEDataset::getName).collect(Collectors.toCollection(HashSet::new));

		// Each OUTPUT_WRITER value can hold several names separated by single spaces, and the
		// split keeps empty pieces. For example, "A  B" yields "A", "", "B", and the blank filter
		// drops the empty piece.
		Stream<String> missingWriters = workspace.getPropertyAccessor().getAllPropertyCategories()
				.stream()
				.flatMap(category -> Arrays.stream(workspace.getPropertyAccessor().getProperty(category, "OUTPUT_WRITER").split(" ")))
				.filter(writerName -> StringUtils.isNotBlank(writerName) && !destinationDatasetNames.contains(writerName));
		// Each category gives at most one HTTP_DATASET name, and the notification category is
		// never checked for readers.
		Stream<String> missingReaders = workspace.getPropertyAccessor().getAllPropertyCategories()
				.stream()
				.filter(p -> !p.equals("fmenotification_FMEUSERPROPDATA"))
				.map(category -> workspace.getPropertyAccessor().getProperty(category, "HTTP_DATASET"))
				.filter(readerName -> StringUtils.isNotBlank(readerName) && !sourceDatasetNames.contains(readerName));

		// Neither stream runs until this point. Duplicates are removed before mapping, so a name
		// missing as both a writer and a reader is reported once. A name with no description is
		// shown as the raw name.
		List<String> missingDatasets = Stream.concat(missingWriters, missingReaders)
				.distinct()
				.map(datasetName -> datasetDescriptions.getOrDefault(datasetName, datasetName))
				.collect(Collectors.toList());
		if(!missingDatasets.isEmpty()) {
			// The list is formatted with List.toString, so the message contains text such as
			// "[Roads, Parcels]".
			throw new FMEServerException(
					FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
					logger.getMessage(IFMEServerInternalConstants.kResRepMissingDataset, new Object[] {missingDatasets.toString() })
			);
		}
	}
}
