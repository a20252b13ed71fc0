package COM.elrolix.fmeserver.webui;

import COM.elrolix.web.validator.IValidatorCallback;
import COM.elrolix.web.validator.IVarReader;
import COM.elrolix.web.validator.JSONVarReader;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONObject;

/**
 * Derives from {@code XMLValidatorSession} to retain the interface request for which the
 * validation has been invoked.
 */
public class HttpXMLValidatorSession extends XMLValidatorSession {
    public static boolean run(XMLValidator p_vdtor, HttpServletRequest p_request,
                              IValidatorCallback p_callback,
                              JSONObject p_jsobj)
        throws DocumentException {
        final HttpXMLValidatorSession session =
                new HttpXMLValidatorSession(p_vdtor, new JSONVarReader(p_jsobj), p_callback, p_request);
        return session.run();
    }

    private HttpXMLValidatorSession(XMLValidator p_vdtor, IVarReader p_varreader,
                                    IValidatorCallback p_callback, HttpServletRequest p_request) {
        super(p_vdtor, p_varreader, p_callback);
        request_ = p_request;
    }

    /**
     * Returns the interface request corresponding to this validation session.
     *
     * @return the interface request
     */
    public HttpServletRequest getRequest() {
        return request_;
    }

    private final HttpServletRequest request_;
}
