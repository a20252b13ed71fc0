/*
 * Mutable bean for a repository's name and description, built empty or from an IFMERepository
 * whose name and description text are read once at construction. The description lives in an
 * HTMLProperty readable as plain, HTML or raw text, and getDescription returns the HTML form.
 */
package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.web.html.HTMLProperty;

public class Repository 
	{
	private String name_;
	private HTMLProperty description_;
	
	public Repository()
		{
		description_ = new HTMLProperty();
		}
	
	public Repository(IFMERepository repo)
		{
		name_ = repo.getName();
		description_ = new HTMLProperty(repo.getDescription());
		}
	
	public String getName()
		{
		return name_;
		}
	
	public void setName(String sName)
		{
		name_ = sName;
		}
	
	public String getDescriptionPlain()
		{
		return description_.getPlain();
		}
	
	public String getDescriptionHTML()
		{
		return description_.getHTML();
		}
		
	public String getDescriptionRaw()
		{
		return description_.getRaw();
		}
	
	public String getDescription()
		{
		return getDescriptionHTML();
		}
		
	public void setDescription(String sDescription)
		{
		description_ = new HTMLProperty(sDescription);
		}
	}
