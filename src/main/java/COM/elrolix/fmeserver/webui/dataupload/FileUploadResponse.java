package COM.elrolix.fmeserver.webui.dataupload;

import COM.elrolix.fmeserver.webui.dataupload.tree.DefaultFileNodeFactory;
import COM.elrolix.fmeserver.webui.dataupload.tree.FileNodeFactory;
import COM.elrolix.fmeserver.webui.dataupload.tree.GenericFileNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.NodeFaultException;
import COM.elrolix.fmeserver.webui.dataupload.tree.RootNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.TreeBackingList;
import COM.elrolix.fmeserver.webui.dataupload.tree.UploadSVCResponseFileNodeFactory;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.AbstractElement;
import org.xml.sax.SAXException;

/** Wrapper for the fmeserver upload service response from WebUI client. */
public class FileUploadResponse implements Serializable
{
	/**
	 * Built by DOMDocumentFactory in the constructor, so the cast to DOMDocument on read holds.
	 */
	private DOMDocument	doc;

	/** Content type is invalid. */
	public static class InvalidContentEx extends DocumentException {}
	/** Status Info response was malformed. */
	public static class ExpectedStatusInfoEx extends DocumentException {}

	/** Type of content. */
	public enum ResponseType
	{
		/** XML format. */
		XML,
		/** JSON format. */
		JSON
	};

	/**
	 * Create wrapper.
	 *
	 * @param in			Input response stream.
	 * @throws				DocumentException on content errors.
	 */
	public FileUploadResponse
		( final InputStream in
		) throws DocumentException
	{
		// Parses the upload service reply. Throws as soon as the reply reports an exception or a
		// failure status, so a built instance always holds a non-failure reply.
		final SAXReader	r;

		r = new SAXReader();
		// The cast to DOMDocument after read only holds because this factory builds DOM-backed
		// documents.
		r.setDocumentFactory( new DOMDocumentFactory() );
		// The parser must not fetch external entities or DTDs named in the response body.
		try // no external entities or DTDs
		{
			r.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			r.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			r.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		}
		catch( SAXException e )
		{
			// Wrapped so callers deal with a single exception type for every content problem.
			throw new DocumentException( e );
		}
		doc = (DOMDocument)r.read( in );
		assertCheck();
	}

	static public FileUploadResponse createInstance( final HTTPResponseFacade resp ) throws DocumentException, HTTPStatusException, IOException
	{
		// HTTP status is checked before content type, so an error reply surfaces as
		// HTTPStatusException rather than InvalidContentEx.
		resp.assertOK();
		final String		sContentType = resp.getContentType();
		// A missing content type, a JSON type or an unrecognised type is rejected. Only XML bodies
		// are parsed.
		if( sContentType != null && responseType( sContentType ) == ResponseType.XML )
		{
			return new FileUploadResponse( resp.openStream() );
		}
		else
			throw new InvalidContentEx();
	}

	/**
	 * Check for error conditions and throw.
	 */
	private void assertCheck
		() throws DocumentException
	{
			Node		node;
			String	sMsg;
			String	sStatus;

		// An Exception element anywhere in the document wins over any status, so this check must
		// come first.
		node = doc.selectSingleNode( "//Exception" );
		if( node != null ) // Failed?
		{
			sMsg = node.getStringValue();
			if( sMsg != null )
				throw new DocumentException( sMsg );
			else
				throw new DocumentException();
		}

		// A reply without statusInfo/status counts as malformed, not as success.
		node = doc.selectSingleNode( "//statusInfo/status" );
		if( node == null )
			throw new ExpectedStatusInfoEx();

		sStatus = node.getStringValue();
		if( sStatus == null )
			throw new ExpectedStatusInfoEx();

		// Only "failure", in any letter case, is an error. Any other status value passes.
		if ( sStatus.equalsIgnoreCase("failure") ) // Failed?
		{
			// The message element is optional. Without it the exception carries no text.
			node = doc.selectSingleNode( "//statusInfo/message" );
			if( node != null )
			{
				sMsg = node.getStringValue();
				if( sMsg != null )
					throw new DocumentException( sMsg );
			}

			throw new DocumentException();
		}
	}

	/**
	 * Retrieve file and folder paths from response that appear in the given filter.
	 *
	 * @param filter		Filter of paths. Result contains only paths that appear in the filter.
	 * @param files			Map to which to add file and archive paths, keyed by path, valued by the 'path' element.
	 * @param folders		Map to which to add folder paths, keyed by path, valued by the 'path' element.
	 */
	public void queryPaths
		( final Set<PathObj> filter
		, final Map<PathObj, String> files
		, final Map<PathObj, String> folders
		)
	{
			final Iterator< ? >		it;
			final PathObj								pBasePath;

		// Entry names are resolved against the response's base path, taken as relative. For
		// example, base "a/b" and name "c.txt" give "a/b/c.txt", which must equal a filter entry
		// to be kept.
		pBasePath = PathObj.of( doc.selectSingleNode( "//files/path" ).getStringValue(), PathObj.Type.relative );
		for( it = doc.selectNodes( "//files/file | //files/folder | //files/archive" ).iterator(); it.hasNext(); ) // { AbstractElement <file> || <folder> || <archive>
		{
				final AbstractElement				elem;
				final PathObj						path;
				final String						sPath;

				elem = (AbstractElement)it.next();
				path = pBasePath.plus( elem.elementText( "name" ) );
				if( filter.contains( path ) ) // { relevant
				{
					sPath = elem.elementText( "path" );
					// Only folder elements go to folders. File and archive elements both go to
					// files. A repeated path overwrites the earlier value.
					if( elem.getName().equalsIgnoreCase( "folder" ) )
						folders.put( path, sPath );
					else
						files.put( path, sPath );
				} // }
		}
	}

	/**
	 * Create actual files bean instances for this response.
	 *
	 * @return Returns a collection of file node objects created from files in the uploaded response.
	 */
	public Collection<GenericFileNode> createFileBeans
		() throws NodeFaultException, FileNodeFactory.CreateException
	{
		final UploadSVCResponseFileNodeFactory	factory;
		final RootNode					root;
		final TreeBackingList				tbl;

		// The upload-response factory wraps the default one. The same instance is used for the
		// root and for processing, so every node comes from one factory.
		factory = new UploadSVCResponseFileNodeFactory( new DefaultFileNodeFactory() );
		root = new RootNode( factory );
		tbl = new TreeBackingList( (AbstractElement)doc.selectSingleNode( "//files" ) );
		tbl.processInto( root, factory );
		// The top-level nodes under the files element.
		return root.getChildren();
	}

	/**
	 * Inspect specified content type string and identify the response content-type.
	 *
	 * @param sContentType		Content type header text, possibly with trailing parameters (charset etc).
	 * @return							Returns the response type, or null if the content type is not supported.
	 */
	public static ResponseType responseType
		( final String sContentType
		)
	{
		    String[]		vsParts;
		    
		// Parameters after ';' are dropped and only the subtype is compared, ignoring case.
		// "application/atom+xml; charset=UTF-8" gives subtype "atom+xml", which is XML.
		// "text/plain" and ".../json" give JSON. A value without exactly one '/' gives null.
		vsParts = sContentType.split( "\\s*;\\s*" );
		if( vsParts != null && vsParts.length >= 1 )
		{
			vsParts = vsParts[ 0 ].split( "/" );
			if( vsParts != null && vsParts.length == 2 )
			{
				    final String			sMinor;

				sMinor = vsParts[ 1 ].toLowerCase();

				if( sMinor.equals( "xml" ) || sMinor.endsWith( "+xml" ) )
					return ResponseType.XML;
				else
				if( sMinor.equals( "plain" ) || sMinor.equals( "json" ) )
					return ResponseType.JSON;
				else
					return null;
			}
		}
		
		return null;
	}
}
