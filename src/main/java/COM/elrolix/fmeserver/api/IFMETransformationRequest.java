/*
 * Holds what travels with one job request: the workspace path, an optional subsection, published
 * and deployment parameters, TM, FME and NM directives, and how results are returned. Published
 * parameters and the three directive maps each have a single-entry setter, a whole-map setter and
 * matching getters. TM directives alone take Object values; the other maps hold strings.
 */
package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Map;

public interface IFMETransformationRequest
{
	/**
	 * Read and written through setResultMode and getResultMode.
	 */
	public enum ResultMode
	{
		DEFAULT,
		FOLDER,
		ZIP
	};
	
	public String getWorkspacePath();
	
	public void setSubsection(String subsectionName);
	public String getSubsection();
	
	public void setPublishedParameter(String parameterName, String parameterValue);
	public void setPublishedParameters(Map<String, String> publishedParameters);
	public String getPublishedParameter(String parameterName);
	public Map<String, String> getPublishedParameters();

	/**
	 * Deployment parameters have only whole-map access, with no single-entry setter or getter.
	 */
	public void setDeploymentParameters(Map<String, String> parameters);

	public Map<String, String> getDeploymentParameters();
	
	/**
	 * Values are Object, so non-string directive values can be set; this matches the Map<String,
	 * Object> that IFMEServerRequestMessage.getTMDirectives returns.
	 */
	public void setTMDirective(String directiveName, Object directiveValue);
	public void setTMDirectives(Map<String, Object> tmDirectives);
	public Object getTMDirective(String directiveName);
	public Map<String, Object> getTMDirectives();
		
	public void setFMEDirective(String directiveName, String directiveValue);
	public void setFMEDirectives(Map<String, String> fmeDirectives);
	public String getFMEDirective(String directiveName);
	public Map<String, String> getFMEDirectives();
	public String toString();
	
	public void setNMDirective(String directiveName, String directiveValue); 
	public void setNMDirectives(Map<String, String> nmDirectives);
	public String getNMDirective(String directiveName);
	public Map<String, String> getNMDirectives();
	
	public void setResultMode(ResultMode resultMode);
	public ResultMode getResultMode();
	/**
	 * Has no getter, so the dataset list cannot be read back from the request.
	 */
	public void setResultDatasets(List<IFMEDataset> datasets);		
}
