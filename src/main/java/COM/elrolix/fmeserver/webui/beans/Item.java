/*
 * Presents one repository item summary as a bean for web pages, paired with the repository it came
 * from. The description is wrapped once in an HTMLProperty so it can be read raw, as HTML or as
 * plain text, and the save date is parsed from the item's text form. Only the description can be
 * replaced; every other setter throws.
 */
package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.fmeserver.api.IFMEItem;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.web.html.HTMLProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Item
	{
	private final IFMERepository repository_;
	private final IFMEItemSummary item_;
	private HTMLProperty description_;
	
	/**
	 * Shared by all instances, hence the lock in getLastSaveDate; it expects a date, a literal T,
	 * then hours, minutes and seconds, with no zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public Item(IFMERepository repository, IFMEItemSummary item)
		{
		repository_ = repository;
		item_ = item;
		description_ = new HTMLProperty(item.getDescription());
		}
	
	public String getRepository()
		{
		return repository_.getName();
		}

	public String getName()
		{
		return item_.getName();
		}

	public String getTitle()
		{
		return item_.getTitle();
		}

	public String getDescription()
		{
		return description_.getRaw();
		}

	public String getDescriptionHTML()
		{
		return description_.getValue();
		}

	public String getDescriptionPlain()
		{
		return description_.getPlain();
		}

	public IFMEItem.ItemType getType()
		{
		return item_.getType();
		}

	public Date getLastSaveDate() throws ParseException
		{
		// SimpleDateFormat is not thread-safe
		synchronized(DATE_FORMAT)
			{
			try
				{
				return DATE_FORMAT.parse(item_.getLastSaveDate());
				}
			catch(ParseException pe)
				{
				// Text that does not fit the pattern yields null rather than an exception, so
				// callers must handle a missing date.
				return null;
				}
			}
		}

	public void setRepository(String sRepo)
		{
		throw new UnsupportedOperationException();
		}

	public void setLastSaveDate(Date dtDate)
		{
		throw new UnsupportedOperationException();
		}

	public void setName(String sName)
		{
		throw new UnsupportedOperationException();
		}

	public void setDescription(String sDescription)
		{
		description_ = new HTMLProperty(sDescription);
		}

	public void setTitle(String sTitle)
		{
		throw new UnsupportedOperationException();
		}
	}
