/*
 * Stores and reads data-cleanup tasks and the cleanup configuration through the database access
 * object, and also deletes finished jobs by age and lists running migration jobs. Task rows are
 * keyed by the fixed owner "default" plus category and name. extractCleanupTaskParts flattens each
 * task subclass into a fixed set of columns plus an integer type code taken from the enum ordinal,
 * and dbEntryToTask rebuilds the matching subclass from a row. Locations are kept in text columns
 * as Base64 of a protobuf list of name/value tuples, and a list of locations nests one encoded
 * location per index key. Each public operation is synchronized on the manager and runs its
 * database work in a Transaction passed to execute; init must succeed before resetCleanupConfig
 * can use the defaults it builds.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.cleanup.FMEArchiveFileTask;
import COM.elrolix.fmeserver.api.cleanup.FMEArchiveJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.FMELocation;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMELocation;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.message.FMEServerMessage;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import com.google.protobuf.InvalidProtocolBufferException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Management functions for FMEServer Data Cleanup features.
 */
public class CleanupManager extends ManagerBase implements ICleanupManager, IUtilityConstants,
                                                           IFMEServerInternalConstants, ICleanupConfigConstants {

	/**
	 * The owner of the cleanup config. Also the owner of tasks. 
	 */
	private final String owner_ = "default";

	/**
	 * The default config. 
	 */
    private IFMECleanupConfig defaultCleanupConfig_;
 
    
	// setup enum to map FMECleanupTask polymorphic types to what will be stored in the database 
	private enum FMECleanupTaskType {
		/**
		 * The ordinal of each constant is the integer written to the task type column and read
		 * back through values()[type], so ARCHIVE_FILE is 0 through DELETE_JOBHISTORY 3;
		 * reordering or inserting constants would change how already stored rows are read.
		 */
		ARCHIVE_FILE,
		ARCHIVE_JOBHISTORY,
		DELETE_FILE,
		DELETE_JOBHISTORY
	};
 
	/**
	 * Ctor 
	 * 
	 * @param db - The database access to the system's database.
	 * @param msgLogger - The message logger
	 * @param resourceBundle - The resource bundle
	 */
	public CleanupManager(FMEServerDBAccess db, MessageLogger msgLogger,  IFMEResourceBundle resourceBundle) {
		super(db, msgLogger, resourceBundle);
	}
	
	/*
	 * (non-Javadoc)
	 * @see COM.elrolix.fmeserver.database.ManagerBase#init(java.util.Properties)
	 * 
	 */
	public synchronized boolean init(Properties configProperties, String resourcePath){

        // Base initialisation must succeed before the defaults are built; on failure this returns
        // false and defaultCleanupConfig_ stays unset, which resetCleanupConfig depends on. The
        // defaults follow the constructor order used in getCleanupConfig: watch interval 300, task
        // interval 86400, empty warning topic with 20 gigabytes and 20 percent, empty critical
        // topic with 10 and 10.
        if(!super.init(configProperties)){
            return false;
        }
        
        // hard coded default values for the first time default values is not saved in db
        defaultCleanupConfig_ = new FMECleanupConfig(300L, 86400L, "", 20L, 20L,
                kDefaultWarningOp, "", 10L, 10L, kDefaultCriticalOp);

        return true;
    }
    
	/**
	 * Convert path passed in as one string into an FMECleaupLocation. The passed in string is base64
	 * encoded data of a map with a single key/value. The key is fullpath, and value is an actual path.
	 * 
	 * @param location - base64 encoded map
	 *  
	 * @return an FMECleanupLocation
	 */
	private static IFMELocation stringToCleanupLocation(String location) {
		// A null or unparsable input gives an empty map, so the lookup below yields null and the
		// location is built with a null full path.
		Map<String, String> dict = base64EncodedStringToMap(location);
		
		String fullpath;
		
		fullpath = dict.get("fullpath");
		
		return new FMELocation(fullpath);
	}

	/**
	 * Convert FMECleanupLocation into a string. The string is a base64 encoded
	 * version of a map, with a single key/value. The key is fullpath, the value
	 * is the actual palth, get be fetched using 
	 * FMECleaupLocation.getFullPath()
	 * 
	 * @param  location to convert 
	 * 
	 * @return a string
	 */
	private static String cleanupLocationToString(IFMELocation location) {
		Map<String, String> dict = new HashMap<String, String>();

		String fullpath = location.getFullPath();		
		// This key must match the "fullpath" key read back by stringToCleanupLocation, otherwise
		// the path is lost on a round trip.
		dict.put("fullpath", fullpath);
		
		return mapToBase64EncodedString(dict);
	}

	/**
	 * Convert path passed in as one string into a list of FMECleanupLocations. The passed in string is
	 * base64 encoded data of a map, will one or more key/value pair. The keys are "0", "1", "2", .. and the
	 * values are a base64 encoded data of a map decribed in stringToCleanupLocation.
	 * 
	 * @param location - base64 encoded map
	 *  
	 * @return a list of FMECleanupLocations
	 */
	private static List<IFMELocation> stringToCleanupLocations(String location) {
		Map<String, String> dict = base64EncodedStringToMap(location);
		List<IFMELocation> locations = new ArrayList<IFMELocation>();
		
		// Read the values in key order "0", "1", "2", ... so the list order is kept.
		for(int i=0; i< dict.size(); i++){
			// Keys are looked up as "0" to size-1, so a map whose keys are not exactly that
			// contiguous range gives null entries, which become locations with a null path.
			// Example: keys "0" and "1" for two destinations give a two-element list in that
			// order.
			locations.add(stringToCleanupLocation(dict.get(String.valueOf(i))));
		}
		
		return locations;
	}
	
	/**
	 * Convert a list of FMECleaupLocations into a string. The string a base 64 encoded 
	 * map that contains a list of cleanup locations in base 64 encoded format. See 
	 * cleanupLocationToString for how each cleanup is encoded.
	 * 
	 * @param locations
	 * 
	 * @return string
	 */
	private static String cleanupLocationsToString(List<IFMELocation> locations) {
		Map<String, String> dict = new HashMap<String, String>();
		
		for(int i=0; i< locations.size(); i++){
			IFMELocation location = locations.get(i);
			// The list index becomes the key, which is how stringToCleanupLocations restores the
			// order. Example: [a, b] stores "0" to encoded a and "1" to encoded b, and the whole
			// map is then encoded again.
			dict.put(String.valueOf(i), cleanupLocationToString(location));
		}
	
		return mapToBase64EncodedString(dict);
	}
	
	/**
	 * Converts a map to a base 64 encoded string. Map consists of key/value pairs of strings.
	 * 
	 * @param mapVal
	 * 
	 * @return a base 64 encoded string that will contain data of the passed in map.
	 */
	private static String mapToBase64EncodedString(Map<String, String> mapVal){
		// Each map entry becomes one tuple; a null map gives an empty tuple list, which still
		// encodes to a string.
		FMEServerMessage.FMERepeatedTuple.Builder builder = FMEServerMessage.FMERepeatedTuple.newBuilder();
		if (mapVal != null) {
			Set<Map.Entry<String, String> > c = mapVal.entrySet(); 
			// HashMap iteration order sets the tuple order, so the encoded text for equal maps
			// need not be identical; readers depend on keys, not positions.
			for (Map.Entry<String, String> entry: c) {
				String key = entry.getKey();
				String val = entry.getValue();
				FMEServerMessage.FMETuple.Builder tuple = FMEServerMessage.FMETuple.newBuilder();
				tuple.setName(key);
				tuple.setVal(val);
				builder.addTuples(tuple.build());
			}					 
		}
		
		byte[] bytes = builder.build().toByteArray();
		byte[] encoded = Base64.encodeBase64(bytes);
		// Base64 output holds only ASCII characters, so the platform default charset used here
		// does not alter it.
		return new String(encoded);
	}
	
	/**
	 * Converts a base 64 encoded string (which was previously encoded with mapToBase64EncodedString) 
	 * into a map.
	 * 
	 * @param base64Str
	 * 
	 * @return the decoded map, empty if the string is null or cannot be parsed.
	 */
	
	private static Map<String, String> base64EncodedStringToMap(String base64Str){
		Map<String, String> mapVal = new HashMap<String, String>();
		
		// Null input returns the empty map, so a null locator column reads back as a location with
		// a null path.
		if (base64Str == null) {
			return mapVal;
		}
		
		byte[] decoded = Base64.decodeBase64(base64Str.getBytes());
	
		FMEServerMessage.FMERepeatedTuple.Builder builder = FMEServerMessage.FMERepeatedTuple.newBuilder();
		try {
			// A parse failure is not propagated: the empty map is returned, so corrupt locator
			// text reads back as locations with null paths.
			builder.mergeFrom(decoded);
		} catch (InvalidProtocolBufferException e) {
			// invalid protobuf data, return an empty map
			return mapVal;
		}
		
		FMEServerMessage.FMERepeatedTuple repeatedTuple = builder.build();
		List<FMEServerMessage.FMETuple> tuples = repeatedTuple.getTuplesList();
		for(FMEServerMessage.FMETuple tuple : tuples){
			// If a name repeats, the later tuple overwrites the earlier one.
			mapVal.put(tuple.getName(), tuple.getVal());
		}
		return mapVal;
	}

	/**
	 * Rebuilds a task from a row's columns: type selects the subclass and only that subclass's
	 * columns are used. For example, DELETE_JOBHISTORY reads just maxjobage and ignores both
	 * locators, the filter and maxfileage.
	 */
	private IFMECleanupTask dbEntryToTask(String category, String name, String description, boolean is_enabled, String sourcelocator,
			String destlocator, String filefilter, long maxfileage, long maxjobage, boolean compressfiles, int type) {
		Object o=null;
		
		// A type outside 0..3 makes this array index throw ArrayIndexOutOfBoundsException; within
		// range one of the four branches always assigns o, so the cast below never sees null.
		FMECleanupTaskType enumType = FMECleanupTaskType.values()[type];
		
		if (enumType == FMECleanupTaskType.ARCHIVE_FILE) {		
			o = new FMEArchiveFileTask(category, name, description, is_enabled,	stringToCleanupLocation(sourcelocator),
					stringToCleanupLocations(destlocator), compressfiles, filefilter, maxfileage);
		}
		else if (enumType == FMECleanupTaskType.ARCHIVE_JOBHISTORY) {
			// Job-history archives have no source, so sourcelocator is not decoded here.
			o = new FMEArchiveJobHistoryTask(category, name, description, is_enabled, stringToCleanupLocations(destlocator), compressfiles, maxjobage);
		}
		else if (enumType == FMECleanupTaskType.DELETE_FILE) {
			o = new FMEDeleteFileTask(category, name, description, is_enabled, stringToCleanupLocation(sourcelocator), filefilter, maxfileage);			
		}
		else if (enumType == FMECleanupTaskType.DELETE_JOBHISTORY) {
			o = new FMEDeleteJobHistoryTask(category, name, description, is_enabled, maxjobage);			
		}

		return (IFMECleanupTask) o;
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#getTask(java.lang.String, java.lang.String)
	 */
	public synchronized IFMECleanupTask getTask(final String category, final String name) throws FMEServerException{		
        // The existence check throws NOT_FOUND first, so a missing task surfaces as an exception
        // rather than a null result.
        return (IFMECleanupTask)execute(new Transaction<IFMECleanupTask>(){
            public IFMECleanupTask execute() throws SQLException, FMEServerException
            {                
                ensureTaskExists(category, name);

                IFMECleanupTask retValue = null;
                
                // Columns are read by position, 4 for description through 12 for type; columns 2
                // and 3 hold category and name, which getTasks reads.
                try(ResultSet rs = db_.getCleanupTask(owner_, category, name)){
                    if(rs.next()){
                    	String description = rs.getString(4);
                    	boolean is_enabled = rs.getBoolean(5);
                    	String sourcelocator = rs.getString(6);
                    	String destlocator = rs.getString(7);
                    	String filefilter = rs.getString(8);
                    	long maxfileage = rs.getLong(9);
                    	long maxjobage = rs.getLong(10);
                    	boolean compressfiles = rs.getBoolean(11);
                    	int type = rs.getInt(12);
                    	
                        retValue = dbEntryToTask(category, name, description, is_enabled, sourcelocator,
        						destlocator, filefilter, maxfileage, maxjobage, compressfiles, type);                         
                    }
                }

                return retValue;
            }
        });		
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#taskExists(java.lang.String, java.lang.String)
	 */
	public synchronized boolean taskExists(final String category, final String name) throws FMEServerException
    {
		return (Boolean)execute(new Transaction<Boolean>()
                                {
                                    public Boolean execute() throws SQLException, FMEServerException
                                    {
                                    	// taskExistsHelper is shared with importTask and
                                    	// ensureTaskExists, so they can run the same check inside
                                    	// their own transactions.
                                    	return taskExistsHelper(category, name);
                                    }
                                });
    }

	/**
	 * True when the lookup returns at least one row; only the first row is examined.
	 */
	private boolean taskExistsHelper(String category, String name) throws SQLException {
		boolean exists = false;
		
		try(ResultSet rs = db_.getCleanupTask(owner_, category, name)){
			if(rs.next()){
				exists = true;
			}
		}
		
		return exists;
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#getTasks(java.util.Map)
	 */
	public synchronized List<IFMECleanupTask> getTasks(Map<String, String> directives) throws FMEServerException{
		return (List<IFMECleanupTask>)execute(new Transaction<List<IFMECleanupTask>>(){
			public List<IFMECleanupTask> execute() throws SQLException, FMEServerException
			{
				List<IFMECleanupTask> tasks = new ArrayList<IFMECleanupTask>();			
				
				// Returns every task of the fixed owner in result-set order; with no stored tasks
				// the list is empty.
				try(ResultSet rs = db_.getAllCleanupTasks(owner_)){
					while(rs.next()){
						String category = rs.getString(2);
						String name = rs.getString(3);
                    	String description = rs.getString(4);
                    	boolean is_enabled = rs.getBoolean(5);
                    	String sourcelocator = rs.getString(6);
                    	String destlocator = rs.getString(7);
                    	String filefilter = rs.getString(8);
                    	long maxfileage = rs.getLong(9);
                    	long maxjobage = rs.getLong(10);
                    	boolean compressfiles = rs.getBoolean(11);
                    	int type = rs.getInt(12);
						
						IFMECleanupTask task = dbEntryToTask(category, name, description, is_enabled, sourcelocator,
								destlocator, filefilter, maxfileage, maxjobage, compressfiles, type);
														
						tasks.add(task);
					}
				}			
				
				return tasks;
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#getNumTasks(java.util.Map)
	 */
	public synchronized long getNumTasks(Map<String, String> directives) throws FMEServerException{
		return (Long)execute(new Transaction<Long>()
				{
					public Long execute() throws SQLException, FMEServerException
					{
						try (ResultSet rs = db_.getNumCleanupTasks(owner_)){
							if(rs.next()){
								// The count is the first column of the single expected row; a
								// result set with no row falls through to the exception below.
								return rs.getLong(1);
							}
						}
						
						// query should always return a result set of a single number
						throw new FMEServerException(msgLogger_.getMessageResourceString(408812));
					}
				});
	}
 
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#addTask(COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask)
	 */
	public synchronized void addTask(IFMECleanupTask task) throws FMEServerException {		 
		String category = task.getCategory();
        String name = task.getName();	
	
        // Category and task names must not contain restricted characters.
        if(!FMEServerUtils.isLegalName(category)) {
        	// The message gets the rejected value and the list of restricted characters; the
        	// category is checked first, so if both values are illegal only the category is
        	// reported.
        	throw new FMEServerException(
        			FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
        			resBundle_.getMessage(403479, category, "\\/:*?\"<>|&='+%#"));
        }
        
        if(!FMEServerUtils.isLegalName(name)) {
        	throw new FMEServerException(
        			FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
        			resBundle_.getMessage(403479, name, "\\/:*?\"<>|&='+%#"));
        }

        // Name validation happens only here; importTask itself stores the task without checking
        // names and only rejects duplicates.
        importTask(task);
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#importTask(COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask)
	 */
	public synchronized void importTask(final IFMECleanupTask task) throws FMEServerException {		 
		execute(new Transaction<Void>()
		{
			public Void execute() throws SQLException, FMEServerException
			{		
				String category = task.getCategory();
		        String name = task.getName();

		        // The duplicate check and the insert run in the same transaction, and an existing
		        // category and name pair raises CONFLICT instead of adding a second row.
		        if (taskExistsHelper(category, name)){
					throw new FMEServerException(
							FMEServerException.FMEServerExceptionType.CONFLICT,
							resBundle_.getMessage(408829, name, category));
				}				
		        
				String description = task.getDescription();
				boolean is_enabled = task.getIsEnabled();
				
				CleanupTaskParts parts = extractCleanupTaskParts(task);
				
				// Description and the enabled flag come from the task itself and the remaining
				// columns from parts, so columns the subclass does not use get "", 0 or false.
				db_.insertCleanupTask(owner_, category, name, description, is_enabled, parts.sourcelocator, parts.destlocator,
						parts.filefilter, parts.maxfileage, parts.maxjobage, parts.compressfiles, parts.type);						
				
				return null;
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#updateTask(COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask)
	 */
	public synchronized void updateTask(final IFMECleanupTask task) throws FMEServerException{
		execute(new Transaction<Void>()
				{
					public Void execute() throws SQLException, FMEServerException
					{
						String category = task.getCategory();
				        String name = task.getName();	
				        
				        // A missing task raises NOT_FOUND before any write.
				        ensureTaskExists(category, name);

				        String description = task.getDescription();
						boolean is_enabled = task.getIsEnabled();
						
						// The type is recomputed from the task's class, so an update can change
						// the stored kind of a task under the same category and name.
						CleanupTaskParts parts = extractCleanupTaskParts(task);
						
						db_.updateCleanupTask(owner_, category, name, description, is_enabled, parts.sourcelocator, parts.destlocator,
								parts.filefilter, parts.maxfileage, parts.maxjobage, parts.compressfiles, parts.type);						
						
						return null;
					}
				});
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#removeTask(java.lang.String, java.lang.String)
	 */
	public synchronized boolean removeTask(final String category, final String name) throws FMEServerException {
		return (Boolean)execute(new Transaction<Boolean>()
				{
					public Boolean execute() throws SQLException, FMEServerException
					{
						ensureTaskExists(category, name);

						// The result comes straight from the database layer's delete call.
						return db_.deleteCleanupTask(owner_, category, name);
					}
				});
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#getCleanupConfig()
	 */
	public synchronized IFMECleanupConfig getCleanupConfig() throws FMEServerException {
		return (IFMECleanupConfig)execute(new Transaction<IFMECleanupConfig>()
			{
				public IFMECleanupConfig execute() throws SQLException, FMEServerException
				{
					// Reads the ten columns in constructor order; the two operation columns hold
					// enum constant names, and valueOf throws IllegalArgumentException for a name
					// it does not know. With no row, null is returned to the caller.
					try (ResultSet rs = db_.getCleanupConfig()){
						if(rs.next()){
							long watchInterval = rs.getLong(1);
							long taskInterval = rs.getLong(2);
							String warningNotificationTopic = rs.getString(3); 
							long warningMinDiskSizeGigabyte = rs.getLong(4);
							long warningMinDiskSizePercent = rs.getLong(5);
							IFMECleanupConfig.CleanupConfigOp warningOp = IFMECleanupConfig.CleanupConfigOp.valueOf(rs.getString(6));
							String criticalNotificationTopic = rs.getString(7);
							long criticalMinDiskSizeGigabyte = rs.getLong(8);
							long criticalMinDiskSizePercent = rs.getLong(9);
							IFMECleanupConfig.CleanupConfigOp criticalOp = IFMECleanupConfig.CleanupConfigOp.valueOf(rs.getString(10));
							
							IFMECleanupConfig config = new FMECleanupConfig(watchInterval, taskInterval, warningNotificationTopic,
									warningMinDiskSizeGigabyte, warningMinDiskSizePercent, warningOp, criticalNotificationTopic,
									 criticalMinDiskSizeGigabyte, criticalMinDiskSizePercent, criticalOp);
							
							return config;
						}
					}
					
					// currently should only return a single row
					return null;					
				}
			});
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#updateCleanupConfig(COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig)
	 */
	public synchronized void updateCleanupConfig(final IFMECleanupConfig config) throws FMEServerException{		
		execute(new Transaction<Void>()
				{
					public Void execute() throws SQLException, FMEServerException
					{
						// Both intervals must be strictly positive, so zero or negative values are
						// rejected with UNPROCESSABLE_REQUEST; the task interval is checked first,
						// and nothing is written unless both pass.
						if(config.getTaskInterval() <= 0){
							throw new FMEServerException(
									FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
									msgLogger_.getMessageResourceString(408824));
						}

						if(config.getWatchInterval() <= 0){
							throw new FMEServerException(
									FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
									msgLogger_.getMessageResourceString(408825));
						}
						
						// Topics, disk thresholds and operations are written without checks here.
						db_.updateCleanupConfig(config);
						 
						return null;
					}
				});
	}	
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#resetCleanupConfig()
	 */
	public synchronized void resetCleanupConfig() throws FMEServerException{
		execute(new Transaction<Void>()
				{
					public Void execute() throws SQLException, FMEServerException
					{	
						// Writes the defaults built in init without the interval checks of
						// updateCleanupConfig; the default intervals 300 and 86400 would pass them
						// anyway.
						db_.updateCleanupConfig(defaultCleanupConfig_);
						 
						return null;
					}
				});
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.ICleanupManager#deleteJobTask(long)
	 */
	public synchronized void deleteJobTask(long maxJobAgeSeconds) throws FMEServerException {
        // Negative ages are clamped to 0, which makes the cutoff the current time.
        if(maxJobAgeSeconds < 0){
        	maxJobAgeSeconds = 0;
        }
        
        java.util.Date currentDateTime = new java.util.Date();	     
       
        // java passes by 1000's of a second, system passes in seconds, so convert to milliseconds
        long dateFinishedMillis = currentDateTime.getTime() - (maxJobAgeSeconds * 1000); 
        // Example: maxJobAgeSeconds 86400 puts the cutoff 86,400,000 milliseconds, one day, before
        // now. The cutoff is fixed before the transaction runs and is captured as a final local by
        // the inner class.
        final Date dateFinished = new Date(dateFinishedMillis);
        
        execute(new Transaction<Void>()
		{
			public Void execute() throws SQLException, FMEServerException
			{	
		        // The cutoff date is passed to the database layer's deletion of completed jobs.
		        db_.deleteCompletedJobsByDate(dateFinished);
				return null;
			}
		});
	}
	
	/**
	 * Column 2 is a job type constant name, and valueOf throws on an unknown one; column 3 is a
	 * timestamp and column 4 a string passed as the third constructor argument. The fixed owner is
	 * not used here.
	 */
	public synchronized List<IFMEConfigurationMigrationJob> getRunningMigrationJobs() throws FMEServerException{
		return (List<IFMEConfigurationMigrationJob>)execute(new Transaction<List<IFMEConfigurationMigrationJob>>()
				{
					public List<IFMEConfigurationMigrationJob> execute() throws SQLException, FMEServerException
					{	
						List<IFMEConfigurationMigrationJob> jobs = new ArrayList<IFMEConfigurationMigrationJob>(); 
						
						try(ResultSet rs = db_.getRunningMigrationTasks()){
							while(rs.next()){
								jobs.add(new FMEConfigurationMigrationJob(
										IFMEConfigurationConstants.MigrationJobType.valueOf(rs.getString(2)),
										rs.getTimestamp(3),
										rs.getString(4)));
							}
						}
						
						return jobs;
					}
				});
	}

	
    /**
     * Flat column values for one task row; the initial "", 0 and false fill the columns a task's
     * kind does not use, and type is set by every branch of extractCleanupTaskParts that returns.
     */
    private class CleanupTaskParts {
    	String sourcelocator="";
    	String destlocator = "";
    	String filefilter = "";
    	long maxfileage = 0;
    	long maxjobage = 0;
    	boolean compressfiles = false;
    	int type;
    }
    
    /**
     * Maps a task's concrete class to column values and its enum ordinal, matching what
     * dbEntryToTask reads back. Example: an FMEDeleteJobHistoryTask with max job age 3600 gives
     * maxjobage 3600, type 3, and empty locators and filter.
     */
    private CleanupTaskParts extractCleanupTaskParts(IFMECleanupTask task) throws FMEServerException {    	
    	CleanupTaskParts parts = new CleanupTaskParts();
    	
		if (task instanceof FMEArchiveFileTask){
			FMEArchiveFileTask downCast = (FMEArchiveFileTask)task;
			parts.sourcelocator = cleanupLocationToString(downCast.getSource());
			parts.destlocator = cleanupLocationsToString(downCast.getDestinations());
			parts.compressfiles = downCast.getCompressFiles();
			parts.filefilter = downCast.getFileFilter();
			parts.maxfileage = downCast.getMaxFileAge();
			parts.type = FMECleanupTaskType.ARCHIVE_FILE.ordinal();
		}
		else if (task instanceof FMEArchiveJobHistoryTask){
			FMEArchiveJobHistoryTask downCast = (FMEArchiveJobHistoryTask)task;			
			parts.destlocator = cleanupLocationsToString(downCast.getDestinations());
			parts.compressfiles = downCast.getCompressFiles();
			parts.maxjobage = downCast.getMaxJobAge();
			parts.type = FMECleanupTaskType.ARCHIVE_JOBHISTORY.ordinal();
		}
		else if (task instanceof FMEDeleteFileTask){
			FMEDeleteFileTask downCast = (FMEDeleteFileTask)task;
			parts.sourcelocator = cleanupLocationToString(downCast.getSource());
			parts.filefilter = downCast.getFileFilter();
			parts.maxfileage = downCast.getMaxFileAge();
			parts.type = FMECleanupTaskType.DELETE_FILE.ordinal();
		}
		else if (task instanceof FMEDeleteJobHistoryTask){
			FMEDeleteJobHistoryTask downCast = (FMEDeleteJobHistoryTask)task;
			parts.maxjobage = downCast.getMaxJobAge();
			parts.type = FMECleanupTaskType.DELETE_JOBHISTORY.ordinal();
		}
		else{
			// Any other implementation of IFMECleanupTask is rejected with UNPROCESSABLE_REQUEST,
			// so it is never stored.
			throw new  FMEServerException(
					FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
					msgLogger_.getMessageResourceString(408813));
		}
    	
    	return parts;
    }
    
    /**
     * Raises NOT_FOUND, naming the task and category, when no row matches; getTask, updateTask and
     * removeTask call it before their query or write.
     */
    private void ensureTaskExists(String category, String name) throws FMEServerException, SQLException {
        if(!taskExistsHelper(category, name)){
            throw new FMEServerException(
            		FMEServerException.FMEServerExceptionType.NOT_FOUND,
            		resBundle_.getMessage(408830, name, category));
        }    	
    }
}
