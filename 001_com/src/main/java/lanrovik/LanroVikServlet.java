/*
 * License-gated signing servlet. For each GET or POST, it checks a license through the XML API as
 * a configured login, then DSA-signs the request's random number and writes the signature as hex
 * plain text. Failures are mapped to statuses: 403 for a server answer from the check, 503 for
 * other localizable errors, and 500 for anything else, including signing errors.
 */
package lanrovik;

import com.belbelio.libs.htmlgui.GuiXmlApiClient;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.LicenseManagerAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LanroVikServlet extends HttpServlet {

    private static final long serialVersionUID = 8773244012986384130L;
    /**
     * Init parameter for the login used in the license check; "root" is used when it is unset.
     */
    public static final String INIT_PARAMETER_LOGIN           = "login";
    /**
     * Parameter whose value is signed. If it is missing, getBytes fails on null and the generic
     * handler returns 500.
     */
    public static final String REQUEST_PARAMETER_RANDOMNUMBER = "randomnumber";
    /**
     * Plain ASCII is enough because the body is only hex digits and possibly a minus sign.
     */
    public static final String CONTENT_TYPE                   = "text/plain; charset=US-ASCII";
    /**
     * DSA private key used to sign the requested random number.
     */
    private static final String BELBELIO_PRIVATE_KEY          = "YOUR_DSA_PRIVATE_KEY";
    private static final XMLAPIConfig CONFIG = new XMLAPIConfig("cm", "6", "4", "eop");

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException
    {
        try {
            String login = getInitParameter(INIT_PARAMETER_LOGIN);
            if (login == null) {
                login = "root";
            }
            // Runs before signing, so a failed check never yields a signature.
            checkLicense(login);
            String signature = sign(request.getParameter(REQUEST_PARAMETER_RANDOMNUMBER));
            // Set only on success, since the error paths use sendError.
            response.setContentType(CONTENT_TYPE);
            response.getWriter().print(signature);

        } catch (XMLAPIServerAnswerException e) {
            // Caught ahead of the broader handlers. A server answer during the check gives 403
            // with no message.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);

        } catch (LocalizableException e) {
            response.sendError(
                    HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    "License check failed: " + e);

        } catch (Exception e) {
            // Also catches runtime errors such as the null parameter case, and reports them as
            // signature failures.
            response.sendError(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Signature creation failed: " + e);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
    {
        doGet(request, response);
    }

    private static void checkLicense(String login)
    throws XMLAPIException {
        // A new client is made on each call, so setting the login does not affect other requests.
        XMLAPIClient client =
                new GuiXmlApiClient(SystemInfo.getInstance().createClient());
        client.setLogin(login);
        new LicenseManagerAccessor(CONFIG, client).checkLicense("EOP", "4");
    }

    private static String sign(String randomNumber)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        // Uses the platform default charset, so non-ASCII input can sign differently on other
        // platforms.
        byte[] bValues = randomNumber.getBytes();
        Signature dsa = Signature.getInstance("DSA");
        dsa.initSign(new JwDSAPrivateKey(BELBELIO_PRIVATE_KEY));
        dsa.update(bValues);
        // BigInteger reads the bytes as a signed number. Leading zero bytes are dropped, and a set
        // top bit gives a '-' sign: bytes 0x80 0x01 give -32767, printed as "-7fff".
        return new BigInteger(dsa.sign()).toString(16);
    }
}
