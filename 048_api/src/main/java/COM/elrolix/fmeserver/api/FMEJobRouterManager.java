package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Map;

/**
 * Provides methods for creating, retrieving, updating and deleting FMEJobRouterTags in
 * an FMEServerConnection.
 *
 */
public class FMEJobRouterManager implements IFMEJobRouterManager, IFMEServerMessageConstants {
    /**
     * The IFMEServerChannel to pass requests and responses through.
     */
    private IFMEServerChannel 			channelHelper_ = null;
    /**
     * A helper for accessing the API's ResourceBundle.
     */
    private FMEServerResourceHelper 	resourceHelper_= null;

    /****************************************************************************
     * Constructor for the FMEJobRouterManager.
     ***************************************************************************/
    public FMEJobRouterManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper)
        throws FMEServerException {

        // Both helpers are stored as given, without checks. Every request below goes through
        // channelHelper_, and the name check needs resourceHelper_ to build its message.
        this.resourceHelper_ = resourceHelper;
        this.channelHelper_ = channelHelper;
    }

    /**
     * Creates a new JobRouter tag.
     * 
     * @param tag The new tag
     * 
     * @throws FMEServerException If a tag with the same name already exists, or the tag has
     		an invalid name.
     */
    @Override
    public void createTag(IFMEJobRouterTag tag) throws FMEServerException {
    	// A null tag throws NullPointerException here, before any request is made.
    	String name = tag.getName();
    	// The name is checked before a request is built, so a tag with a null or empty name never
    	// reaches the server.
    	checkParameters(name);
    	
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_ADDTAG");
        // The whole tag object is sent, not just its name. updateTag sends the same shape under a
        // different request type.
        request.append("tagObject", tag);
        channelHelper_.genericRequest(request);
    }

    /**
     * Checks if a JobRouter tag exists.
     *  
     * @param name The name of the tag to check.
     *  
     * @return True if the tag exists, false otherwise.
     *
     * @throws FMEServerException If the name parameter is null or empty.
     */
    @Override
    public boolean tagExists(String name) throws FMEServerException {
    	checkParameters(name);
        
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_TAGEXISTS");
        request.appendString("tagName", name);
        
        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * Deletes an existing tag. If the tag doesn't exist, then no action is taken.
     *
     * @param name The name of the tag to delete.
     *
     * @return True if the tag existed and was removed, false if the tag did not exist.
     * 
     * @throws FMEServerException If the name parameter is null or empty.
     */
    @Override
    public boolean removeTag(String name) throws FMEServerException {
    	checkParameters(name);
    	
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_REMOVETAG");
        request.appendString("tagName", name);
        
        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * Returns the tag information for the given tag name. 
     * 
     * @param name The name of the tag to retrieve.
     *
     * @return The FMEServerTag or null if tag does not exist.
     * 
     * @throws FMEServerException If the name is null or empty.
     */
    @Override
    public IFMEJobRouterTag getTag(String name) throws FMEServerException {
    	checkParameters(name);

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_GETTAG");
        request.appendString("tagName", name);
        
        // getTag() on the response is null when the server has no tag of that name, which is what
        // callers receive.
        return channelHelper_.genericRequest(request).getTag();
    }
    
    /**
     * Returns the JobRouter default tag.
     * 
     * @return The default tag, or null if one doesn't exist.
     */
    @Override
    public IFMEJobRouterTag getDefaultTag() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_GETDEFAULTTAG");
        
        return channelHelper_.genericRequest(request).getTag();
    }

    /**
     * Returns a list of all JobRouter tags, optionally with some filtering.
     * 
     * @param directives A map of directives. A directive must be a key/value pair from the following, or null:
     * 					<ul>
     * 		        		<li><b>TAG_LIMIT</b><em> maximum</em> - A limit of <em>maximum</em> tags 
     * 						to return from the server.</li>
     * 						<li><b>TAG_REPOSITORY</b><em> repositoryName</em> - A name of repository
     * 			    		to filter on.</li>
     *        					<li><b>TAG_ENGINE</b><em> engineName</em> - A name of engine
     *        					to filter on.</li>
     * 					</ul>
     * 
     *
     * @return A List containing the selected IFMEJobRouterTag objects.
     */
    @Override
    public List<IFMEJobRouterTag> getTags(Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_GETALLTAGS");

        // Add directives
        if (directives != null) {
        	// A null map sends the request with no filters, so every tag is returned.
        	extractListTagsDirectives(directives, request);
        }
        
        return channelHelper_.genericRequest(request).getTags();
    }

    /**
     * Returns a list of all JobRouter tags without any information other than their names
     * and whether they are the default tag.
     * 
     * @return A List containing the selected IFMEJobRouterTag objects.
     */
    @Override
    public List<IFMEJobRouterTag> getAllTagSummaries() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_GETALLTAGSUMMARIES");
        
        return channelHelper_.genericRequest(request).getTags();
    }

    /**
     * Returns the number of all JobRouter tags, optionally with some filtering.
     * 
     * @param directives A map of directives. A directive must be a key/value pair from the following, or null:
     * 					<ul>
     *        				<li><b>TAG_REPOSITORY</b><em> repositoryName</em> - A name of repository
     *             			to filter on.</li>
     *     					<li><b>TAG_ENGINE</b><em> engineName</em> - A name of engine
     *        				to filter on.</li>
     * 					</ul>
     * 
     * @return The number of tags.
     */
    @Override
    public long getNumTags(Map<String, String> directives) throws FMEServerException {
    	IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_GETNUMTAGS");

        // Add directives
        if (directives != null) {
        	// This uses the same helper as getTags, so a TAG_LIMIT entry in the map is also sent
        	// with this count request.
        	extractListTagsDirectives(directives, request);
        }
        
        return channelHelper_.genericRequest(request).getNumber();
    }

    /**
     * Called to make a specific tag the default tag, the one assigned to Jobs with no explicit
     * tag.
     * @param name The name of the tag to make the default tag.
     * 
     * @throws FMEServerException If the name is null or empty.
     */
    @Override
    public void setDefaultTag(String name) throws FMEServerException {
    	checkParameters(name);

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_SETDEFAULTTAG");
        request.appendString("tagName", name);
        
        // The response is not read. A failure reaches the caller only if genericRequest throws.
        channelHelper_.genericRequest(request);
    }

    /**
     * Removes the default tag.
     * 
     * @return Returns true if a tag was removed, false if there is no default tag.
     */
    @Override
    public boolean removeDefaultTag() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_REMOVEDEFAULTTAG");

        return channelHelper_.genericRequest(request).getBoolean();
    }
    
    /**
     * Updates an existing tag with the same name.
     * 
     * @param tag The IFMEJobRouterTag to update.
     * 
     * @throws FMEServerException If the tag has an invalid name.
     */
    @Override
    public void updateTag(IFMEJobRouterTag tag) throws FMEServerException {
    	String name = tag.getName();
    	checkParameters(name);
    	
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_UPDATETAG");
        request.append("tagObject", tag);
        channelHelper_.genericRequest(request);
    }

    /**
     * Refreshes the job engine list mappings for each repository.
     */
    @Override
    public void refreshJobRouting() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("JR_REFRESH");
        channelHelper_.genericRequest(request);   	
    }

    /****************************************************************************
     * Checks that the parameter is not null or empty.
     * 
     * @param name The name to check.
     ***************************************************************************/
    private void checkParameters(String name) throws FMEServerException {
        // Only null and zero-length names are rejected. A name made of spaces passes and is left
        // for the server to judge. The rejected value, which may be null, is placed in the
        // message.
        if (name == null || name.length() == 0)
            throw new FMEServerException(resourceHelper_.getMessageResourceString(
            	"QSInvalidParameter", new Object[] {"name", name}));      
    }
    
    /****************************************************************************
     * Add tags directives to the request message.
     *
     * @param directives The directives that were given.
     * @param requestMsg The IFMEServerRequestMessage object to add the directives to.
     ***************************************************************************/
    private void extractListTagsDirectives(Map<String, String> directives, IFMEServerRequestMessage requestMsg)
    	throws FMEServerException {
    	
    	// Add TAG_LIMIT directive if given
        if (directives.containsKey("TAG_LIMIT")) {
        	// Only these three keys are read, and any other entries in the map are ignored.
        	// containsKey is tested rather than a null result from get, so a key mapped to null is
        	// still appended. The limit is sent as the raw string and is not parsed as a number
        	// here.
        	String tagLimitValue = directives.get("TAG_LIMIT");
        	
        	requestMsg.appendString("tagLimit", tagLimitValue);
        }        	
        
        // Add TAG_REPOSITORY directive if given
        if (directives.containsKey("TAG_REPOSITORY")) {
        	String tagFilterRepository = directives.get("TAG_REPOSITORY");
        	
        	requestMsg.appendString("repositoryName", tagFilterRepository);
        }        	
        
        // Add TAG_ENGINE directive if given
        if (directives.containsKey("TAG_ENGINE")) {
        	String tagFilterEngine = directives.get("TAG_ENGINE");
        	
        	requestMsg.appendString("engineName", tagFilterEngine);
        }        	
    }
}
