package in.gov.valberio.mAadhaarPlus.scanner.models;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The capture service's PID XML answer, read from its {@code <Resp>} element.
 */
public class CaptureResponse {

    public Resp resp;

    /**
     * The {@code <Resp>} element's result; errCode "0" means success.
     */
    public static class Resp {
        /**
         * Both values are "" when the attribute is missing, since DOM's getAttribute never returns
         * null.
         */
        public String errCode;
        public String errInfo;
    }

    /**
     * Parses the PID XML; throws when it is not XML or has no {@code <Resp>}.
     */
    public static CaptureResponse fromXML(String xml) throws Exception {
        // Only the first <Resp> element is read. item(0) is null when there is none.
        Element element = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Resp").item(0);
        if (element == null) {
            throw new IllegalArgumentException("No Resp in the capture response");
        }
        CaptureResponse response = new CaptureResponse();
        response.resp = new Resp();
        response.resp.errCode = element.getAttribute("errCode");
        response.resp.errInfo = element.getAttribute("errInfo");
        return response;
    }

    public boolean isSuccess() {
        // A missing errCode reads as "", so it counts as a failure.
        return "0".equals(resp.errCode);
    }
}
