/*
 * Serves and replaces per-user profile files stored in the session info directory, and each
 * request needs an active session and a policy check. GET reads the whole file, computes an MD5
 * digest of it, sends that digest as the Etag header and the bytes as the body, and adds expiry
 * headers. PUT, and POST which forwards to it, needs the client to send back that Etag. It then
 * streams the request body into a ".new" file and renames it over the original. A shared table of
 * paths keeps two updates of one file from overlapping, and init must load the policy before any
 * request is checked.
 */
package com.sun.authd;

import com.sun.acm.AuthorizationException;
import com.sun.acm.PolicyExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class UserInfoServlet
    extends HttpServlet
    implements ServletConstants
{

    /**
     * Shared template that formats dates in HTTP header form; init sets it to GMT and each request
     * works on a clone.
     */
    private SimpleDateFormat _df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
    private String _cookieName;
    private AuthD _ad;
    /**
     * Upper bound, in seconds, on how long a served profile may be cached, read from the AuthD
     * instance at init.
     */
    private int   _cacheSeconds;
    private PolicyExecutor   _pe;
    /**
     * Maps a full file path to its File while an update of that path is running, so a present key
     * means the path is locked; it is guarded by synchronizing on the table itself.
     */
    private Hashtable openFiles = new Hashtable();

    private static final String sccsID = "@(#)UserInfoServlet.java\t1.4 99/03/24 Example Corp.";

    public void init(ServletConfig config) throws ServletException {

	super.init(config);

	_ad = AuthD.getAuth();
	_cookieName = _ad.cookieName;
	_cacheSeconds = _ad.getCacheSeconds();

	_df.setTimeZone(TimeZone.getTimeZone("GMT"));

        _pe = PolicyExecutor.getPolicyExecutor();

        try {
            // If the policy cannot be found, the servlet becomes unavailable instead of serving
            // requests with no policy loaded.
            _pe.loadPolicy(config.getInitParameter("policyClass"),
                           config.getInitParameter("policyUrl"));
        } catch (FileNotFoundException e) {
	    e.printStackTrace();
	    throw new UnavailableException(this, e.getMessage());
        }
    }

    public void doGet(HttpServletRequest req,
                      HttpServletResponse resp)
             throws ServletException, IOException {

        String       uid[], sessionInfoDir, UID;
        File         info;
        Session      s;

        Calendar cal = Calendar.getInstance();
        // each request formats with its own copy; a SimpleDateFormat is not thread safe
        SimpleDateFormat df = (SimpleDateFormat) _df.clone();

	resp.setHeader("Date", df.format(cal.getTime()));

        s = _ad.getSession(req);
        if (s == null) {
	    resp.sendError(HttpServletResponse.SC_GONE, "No Session");
	    return;
        }

        uid = req.getParameterValues("uid");
        // Only one uid value is accepted; a missing uid or a repeated uid parameter gives 500.
        if (uid == null || uid.length != 1) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                      "UserInfoServlet only supports queries for a single "+
                      "UserInfo file.");
            return;
        }

        // Rejects ids that contain the path separator or the file separator, so the id names one
        // file directly inside the session info directory.
        if (uid[0].indexOf(File.pathSeparator) >= 0
            || uid[0].indexOf(File.separator) >= 0) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                     "Malformed UserInfoID.");
	    return;
        }

        // Normalizes the id, so " abc " becomes "ABC"; the policy resource "read:ABC" and the file
        // name then agree whatever case the client used.
        UID = uid[0].trim().toUpperCase();

        try {
            _pe.verifyAccess(s, "read:" + UID);
        } catch (AuthorizationException e) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Forbidden");
            return;
        }

        sessionInfoDir = AuthD.getAuth().getSessionInfoDir();
        // Plain concatenation, so the directory string is expected to end with a separator.
        info = new File(sessionInfoDir+UID);

        try {
            if (info.exists()) {
                // Expiry is now plus the smallest of the cache seconds, the session timeout and
                // the access timeout, added as seconds; for example 300, 1800 and 600 give now
                // plus 300 seconds, while max-age uses the cache seconds alone.
                cal.add(Calendar.SECOND,
                        Math.min(_cacheSeconds,
                                 Math.min(s.getSessionTimeout(),
                                          s.getAccessTimeout())));
                resp.setHeader("Expires", df.format(cal.getTime()));
                resp.setHeader("Cache-control", "max-age="+_cacheSeconds);

                resp.setContentType("application/x-SunNet-profile");

                // The whole file is read before the body is written, so the digest is known when
                // the Etag header is set.
                GetBytesResponse gbr = getProfileBytes(info);

                // Set the URL-encoded message digest in the Etag response
                // header.
                resp.setHeader("Etag", gbr.md);

                byte[] bytes = gbr.content;
                OutputStream os = resp.getOutputStream();
                os.write(bytes, 0, bytes.length);
                os.flush();
                os.close();

            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Found");
                return;
            }
        } catch (Exception e) {
            // Any failure after the checks is answered with 500 and the exception message.
            e.printStackTrace();
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }


    public void doPost(HttpServletRequest req, HttpServletResponse resp)
                throws ServletException, IOException {

	doPut(req, resp);

    }


    public void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String uid[], sessionInfoDir, UID;
        File info, tmp = null;
        Session s;

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = (SimpleDateFormat) _df.clone();

        resp.setHeader("Date", df.format(cal.getTime()));

        s = _ad.getSession(req);
        if (s == null) {
	    resp.sendError(HttpServletResponse.SC_GONE, "No Session");
            return;
        }

        String query = req.getQueryString();
        // The uid comes from the query string only, because the request body carries the new file
        // content.
        Hashtable hash = (query == null) ? new Hashtable() : HttpUtils.parseQueryString(query);

        Object o = hash.get("uid");
	

	// Accepts the uid value either as a single String or as a String array.
	if (o instanceof String)  {
	    uid = new String[1];
	    uid[0] = (String)o;
	} else {
	  uid = (String[])o;
	}

        if (uid == null || uid.length != 1) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                      "UserInfoServlet only supports queries for a single "+
                      "UserInfo file.");
            return;
        }

        if (uid[0].indexOf(File.pathSeparator) >= 0
            || uid[0].indexOf(File.separator) >= 0) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                     "Malformed UserInfoID.");
            return;
        }

        UID = uid[0].trim().toUpperCase();

        try {
            _pe.verifyAccess(s, "write:" + UID);
        } catch (AuthorizationException e) {
	    e.printStackTrace();
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Forbidden");
            return;
        }

        sessionInfoDir = AuthD.getAuth().getSessionInfoDir();
	
	String iuid = sessionInfoDir+UID;
	boolean locked = false;

        try {

	    // See if the file is already been placed in the openFiles Hashtable
	    // indicating that someone else is in the middle of an update.
	    synchronized (openFiles) {
		// The check and the insert happen in one synchronized block, so only one request can hold
		// the lock for a path; a concurrent second update gets 412.
		if (openFiles.get(iuid) != null) {
		    resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
				   "Precondition Failed: Someone else in middle of update");
		    return;
		}
		
		info = new File(sessionInfoDir+UID);
		openFiles.put(iuid, info);
		// Marks that this request owns the entry, so finally removes it only then; the 412 return
		// above leaves the other request's lock in place.
		locked = true;
	    }

	    if (info.exists()) {
		GetBytesResponse gbr = getProfileBytes(info);

		// Compare the Etag request header with the URL-encoded
		// message digest of the file.
		String ETag = req.getHeader("Etag");

		// The client must send the Etag from its last GET, compared ignoring case; if the file
		// changed since then, the digests differ, the reply is 412 and the file is left untouched.
		if (ETag == null || !ETag.equalsIgnoreCase(gbr.md)) {
		    resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
				   "Precondition Failed: Etags don't match.");
		    return;
		}


	      // New content goes to a sibling ".new" file first, so the original stays whole until the
	      // rename.
	      tmp = new File(info.getAbsolutePath()+".new");

	      if (tmp.exists())
		  tmp.delete();

	      FileOutputStream fos = new FileOutputStream(tmp);
	      fos.flush();
	      
	      
	      InputStream is = req.getInputStream();

	      boolean r = true;
	      int num = 0;
	      byte[] buf = new byte[1024];

	      // Copies the body in 1024-byte chunks until read returns -1; an empty body gives an
	      // empty file.
	      while (r == true) {
		  // read in bytes from the request body
		  num = is.read(buf, 0, buf.length);

		  if (num == -1) {
		      r = false;
		      continue;
		  }

		  fos.write(buf, 0, num);
	      }

	      fos.flush();
	      fos.close();
	      
	      // If the rename fails, the IOException reaches the catch below, the reply is 500 and the
	      // original is kept.
	      if (!tmp.renameTo(info))
		  throw new IOException("Cannot replace " + info);


	    }
	    
	} catch (Exception e) {
	    e.printStackTrace();
	    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
	} finally {
	  // After a successful rename the temporary name no longer exists; after a failure the partial
	  // file is deleted here.
	  if (tmp != null && tmp.exists()) 
	    tmp.delete();
	  
	  if (locked)
	    openFiles.remove(iuid);
	}
    }
    
    /**
     * Reads the whole file into memory while an MD5 digest stream hashes the same bytes, so the
     * returned content and digest describe the same read.
     */
    public GetBytesResponse getProfileBytes(File f)
                         throws NoSuchAlgorithmException, IOException
    {

      GetBytesResponse gbr = new GetBytesResponse();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DigestInputStream dis = new DigestInputStream(new FileInputStream(f),
                                    MessageDigest.getInstance("MD5"));
      // The buffer sits above the digest stream, so every byte buffered is also digested, and the
      // digest taken after reading to the end covers the whole file.
      BufferedInputStream bis = new BufferedInputStream(dis);

      boolean r = true;
      int num = 0;
      byte[] buf = new byte[1024];

      while (r == true) {
        num = bis.read(buf, 0, buf.length);

        if (num == -1) {
          r = false;
          continue;
        }
        baos.write(buf, 0, num);
      }
      bis.close();

      baos.flush();
      baos.close();

      gbr.content = baos.toByteArray();
      // The raw digest bytes, one character each, are URL-encoded so they can be carried in a header.
      gbr.md = URLEncoder.encode(new String(dis.getMessageDigest().digest(), "ISO-8859-1"));

      return (gbr);
    }

    public String getServletInfo() {
        return ("Sun.net Servlet that handles the administration of " +
	    "persistent session information.");
    }
}
