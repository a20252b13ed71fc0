/*
 * Sends a job's log file to the client as a plain-text attachment. doGet accepts only a path whose
 * Pather count is 1 and gets the job id from extractJobID. It looks the log up through
 * LogFileCache and copies the file through a reader in the log's own character set. A bad id
 * answers 400, an unopenable file or other path shape 404, and a server lookup failure becomes a
 * ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.webui.jobman.LogFileBean;
import COM.elrolix.fmeserver.webui.jobman.LogFileCache;
import COM.elrolix.utility.ds.Pather;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class LogDownloaderServlet extends HttpServlet {

  public LogDownloaderServlet() {
    super();
  }

  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    Pather path = Pather.of(request.getPathInfo());

    if (path.count == 1) {
      try {

        LogFileBean lfb = LogFileCache.acquire(request).acquireLogFileBean(
                                                                           request,
                                                                           extractJobID(request));

        response.setContentType("text/plain; charset="
            + lfb.getCharacterSet().name());
        response.setHeader("Content-Disposition", "attachment;filename="
            + lfb.getName());
        // Casting a size of Integer.MAX_VALUE bytes or more to int would overflow, so such files
        // are sent with no Content-Length.
        if (lfb.size() < Integer.MAX_VALUE)
          response.setContentLength((int) lfb.size());

        PrintWriter writer = response.getWriter();
        // Decoding with the log's charset and naming that same charset in the content type lets
        // the response writer re-encode the text without changing its characters.
        InputStreamReader reader = new InputStreamReader(new FileInputStream(lfb.getFile()),
                                                         lfb.getCharacterSet());
        try {
          // files over 1 MB are copied with copyLarge
          if (lfb.size() > 1048576L) {
            IOUtils.copyLarge(reader, writer);
          } else {
            IOUtils.copy(reader, writer);
          }
        } finally {
          // Only the reader is closed here; the response writer is left to the container.
          IOUtils.closeQuietly(reader);
        }

      } catch (FMEServerException e) {
        throw new ServletException(e);
      } catch (IllegalArgumentException e) {
        // extractJobID raises this for a missing or non-numeric leaf, e.g. "abc", so the client
        // gets 400.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      } catch (FileNotFoundException e) {
        // FileInputStream throws this when the log's file cannot be opened.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    } else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * throws IllegalArgumentException if the path leaf is missing or not a
   * number
   */
  private long extractJobID(HttpServletRequest request) {
    // A leaf of "42" gives 42L. A parse failure and a NullPointerException from the path lookup
    // both become IllegalArgumentException, which doGet answers with 400.
    try {
      return Long.parseLong(Pather.of(request.getPathInfo()).leaf());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(e);
    } catch (NullPointerException e) {
      throw new IllegalArgumentException(e);
    }

  }
}
