/*
 * Stores files uploaded over HTTP in a temporary store kept per session, grouped by a namespace
 * taken from the request path. A file may target an existing resource by a numeric ID written as a
 * trailing ";ID" on the URI. Multipart uploads go through doFileUploadRequest, which writes every
 * file part and lists the stored resources. doBodyRequest instead saves a raw request body as a
 * single file named by the last path segment. Form-encoded bodies are passed to the base class.
 * Each stored resource is returned as JSON with its url, name and size, and the status is 201.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.FileHttpRequest;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.upload.temp.HttpSessionTempStore;
import COM.elrolix.web.upload.temp.TemporaryStorageManager;
import COM.elrolix.web.upload.temp.UniqueResource;
import COM.elrolix.web.util.JSONWriterExt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;

/**
 * This implements the part of the Temporary Storage Manager REST interface that
 * is dependent on an HTTP specific implementation, any functionality common to
 * all protocols is defered to TemporaryStorageManager
 */
public class TemporaryStorageREST
extends HttpRESTModel
{
  /**
   * Matches a run of digits after a semicolon at the very end of the URI. The first group holds
   * the unique ID.
   */
  private static final Pattern kPattern_MatrixURIFragmentUniqueID; 
  
  protected SerializationProps applySerializationProps(SerializationProps props_)
  {
    // Only URI, name and size are tagged for output, and URI is written under the key "url".
    props_.tagProps(UniqueResource.class, new String[]{ "URI", "name", "size" });
    props_.renameProperty(UniqueResource.class, "URI", "url");
    return props_;
  }
  
  private long extractUniqueID(HttpServletRequest request_){
    // The raw request URI is matched. For example, "/tmp/ns;42" gives 42, and a URI with no
    // trailing ";digits" gives no match.
    Matcher mMatrixURIFragmentUniqueID = kPattern_MatrixURIFragmentUniqueID.matcher(request_.getRequestURI());
    if (mMatrixURIFragmentUniqueID.find()){
      return Long.parseLong(mMatrixURIFragmentUniqueID.group(1));
    }
    // -1 means "no ID", and both callers compare against it. Digits too large for a long throw
    // NumberFormatException instead.
    return -1L;
  }
  
  static {
    kPattern_MatrixURIFragmentUniqueID = Pattern.compile(";(\\d+)$");
  }
  
 
  protected void doFileUploadRequest(HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException, JSONException, SerializeException
  {
    Pather path = Pather.of(request.getPathInfo());
    try
    {
      // A missing or empty path is answered with 501 by the handler below.
      if ((path == null) || (path.count == 0))
      {
        throw new UnsupportedOperationException();
      }
      long nUniqueID = extractUniqueID(request);
      
      JSONWriterExt w = createWriter(response);
      
      FileHttpRequest freq = new FileHttpRequest(request);
      

      // The store is tied to the HTTP session, so resources are visible only within the session
      // that created them.
      TemporaryStorageManager manager = HttpSessionTempStore.acquireInstance(request.getSession());
      UniqueResource resource; 
      String sNamespace = path.toRelativeString();
      
      // The body has the form {"files":[...]}, with one serialized resource per file that was
      // stored.
      w.object();
      w.key("files");
      w.array();
      
      if (nUniqueID != -1L)
      {

        // Replacing by ID allows exactly one file part. Zero parts or several parts give a
        // RESTException, which is answered with 400.
        if (freq.getFiles().size() != 1){
          throw new RESTException(RESTException.ErrorCodes.EInvalid, "Expected exactly one file");
        }
        
        FileItem item = freq.getFiles().iterator().next();
        UniqueResource curResource = manager.replaceResource(sNamespace, item.getName(), nUniqueID);

        item.write(curResource.getFile());
        
        w.value(serialize(curResource));
      }
      else
      {

        // Each file gets a new resource. A file that fails to write is logged and left out of the
        // array, and the response still ends with 201.
        for (FileItem item : freq.getFiles())
        {
          resource = manager.acquireResource(sNamespace, item.getName());
          try
          {
            item.write(resource.getFile());

            w.value(serialize(resource));
          }
          catch (Exception e_)
          {
            Logger.getLogger(TemporaryStorageREST.class.getName()).severe(MessageFormat.format("Could not write uploaded file {0} to disk: {1}", new Object[] { item.getName(), e_ }));
          }
        }
      }
      
      w.endArray();
      w.endObject();
      
      response.setStatus(201);
      w.flush();
    }
    catch (UnsupportedOperationException e)
    {
      response.setStatus(501);
      handleException(request, response, RequestMethod.POST, path, e);
    }
    catch (FileUploadException e)
    {
      response.setStatus(500);
      handleException(request, response, RequestMethod.POST, path, e);
    }
    catch (NumberFormatException e)
    {
      // Reached when the ID digits overflow a long in extractUniqueID.
      response.setStatus(400);
      handleException(request, response, RequestMethod.POST, path, e);
    }
    catch (RESTException e_)
    {
      response.setStatus(400);
      handleException(request, response, RequestMethod.POST, path, e_);
    }
    catch (Exception e)
    {
      response.setStatus(500);
      handleException(request, response, RequestMethod.POST, path, e);
    }
  }
  
  /**
   * Handles a request that carries a body and is not a multipart upload. RESTException is answered
   * with 500 and its cause, and JSON or serialization errors become ServletException.
   */
  protected void doBodyRequest(RequestMethod meth, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
    try
    {
      Pather path = Pather.of(request.getPathInfo());
      boolean bComplete = false;
      
      UniqueResource resource = null;
      TemporaryStorageManager manager = null;
      
      try
      {
        String sContentType = request.getContentType();
        // Only a form-encoded body goes to the base implementation. Any other content type,
        // including a missing one, is saved as a file.
        if (!"application/x-www-form-urlencoded".equalsIgnoreCase(sContentType))
        {
          // At least two segments are needed: one or more for the namespace and a last one for the
          // file name.
          if ((path == null) || (path.count < 2))
          {
            throw new UnsupportedOperationException();
          }
          
          JSONWriterExt w = createWriter(response);
          
          // All segments except the last form the namespace, and the last segment names the file.
          String sNamespace = path.until(-1).toRelativeString();
          manager = HttpSessionTempStore.acquireInstance(request.getSession());
          
          long nUniqueID = extractUniqueID(request);
          if (nUniqueID != -1L)
          {
            resource = manager.replaceResource(sNamespace, path.leaf(), nUniqueID);
          }
          else
          {
            resource = manager.acquireResource(sNamespace, path.leaf());
          }
          try
          {
            OutputStream out = new FileOutputStream(resource.getFile());
            try
            {
              InputStream in = request.getInputStream();
              
              IOUtils.copy(in, out);
            }
            finally
            {
              out.close();
            }
          }
          catch (IOException e)
          {
            // Turned into EFail so that the catch below answers 500 and passes on the original
            // IOException.
            throw new RESTException(RESTException.ErrorCodes.EFail, e);
          }
          // Set only after the body is fully copied and the stream closed, so the finally block
          // keeps the file.
          bComplete = true;
          
          w.object();
          w.key("file");
          w.value(serialize(resource));
          w.endObject();
          
          response.setStatus(201);
          w.flush();
        }
        else
        {
          super.doBodyRequest(meth, request, response);
        }
        return;
      }
      catch (UnsupportedOperationException e)
      {
        response.setStatus(501);
        handleException(request, response, meth, path, e);
      }
      catch (RESTException e_)
      {
        response.setStatus(500);
        handleException(request, response, meth, path, (Exception) e_.getCause());
      }
      finally
      {
        // When the copy failed or an exception came first, a resource that was already acquired or
        // replaced is disposed of, leaving no partial file behind.
        if (!bComplete && (manager != null) && (resource != null))
        {
          manager.disposeOf(resource);
        }
      }
    }
    catch (JSONException e)
    {
      throw new ServletException(e);
    }
    catch (SerializeException e)
    {
      throw new ServletException(e);
    }
  }
}
