package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.UUID;

/**
 * Retrieve basic information about items.
 * 
 */
public interface IFMEItemSummary extends IEncodable {

	/**
	 * Get the name of the item.
	 * 
	 * @return The name of the item.
	 */
    String getName();

	/**
	 * Get type of object (resource, workspace, etc.).
	 * 
	 * @return The type of object.
	 */
    IFMEItem.ItemType getType();

	/**
	 * Get the title (user-friendly name) of the item.
	 * 
	 * @return The title of the item.
	 */
    String getTitle();

	/**
	 * Get the description of the item.
	 * 
	 * @return The description of the item.
	 */
    String getDescription();

	/**
	 * The date this item was last modified.
	 * @return The date of last save.
	 */
    String getLastSaveDate();

	/**
	 * The userID of the person who last modified this item.
	 * 
	 * @return The userID of the person who last modified this item.
	 */
    UUID getUserID();

	/**
	 * The username of the person who last modified this item.
	 * 
	 * @return The username of the person who last modified this item.
	 */
    String getUserName();

	/**
	 * The date the item was last published.
	 * @return The date of last publication.
	 */
    Date getLastPublishDate();

	/**
	 * The total size of the item on disk.
	 * 
	 * @return The total size of the item on disk.
	 */
    long getTotalFileSize();

	/**
	 * The number of files composing the item.
	 * 
	 * @return The number of files composing the item.
	 */
    long getFileCount();

	/**
	 * The name of the repository the item lives in.
	 * 
	 * @return The name of the repository the item lives in.
	 */
    String getRepositoryName();

	/**
	 * Gets the average time for the item to complete an execution.
	 * 
	 * @return The average elapsed time.
	 */
    long getAvgElapsedTime();

	/**
	 * Gets the average CPU time for the item to complete an execution.
	 * 
	 * @return The average CPU time.
	 */
    long getAvgCpuTime();

	/**
	 * Gets the average CPU percentage for the item to complete an execution.
	 * 
	 * @return The average CPU percentage.
	 */
    double getAvgCpuPct();

	/**
	 * Gets the average peak memory usage when the item executes.
	 * 
	 * @return The average peak memory usage.
	 */
    long getAvgPeakMemUsage();

	/**
	 * Gets the total number of times the item has run.
	 * 
	 * @return The total run count.
	 */
    long getTotalRuns();

	/**
	 * Gets the date the item was favorited.
	 * @return The date the item was favorited.
	 */
    Date getFavoriteDate();
}
