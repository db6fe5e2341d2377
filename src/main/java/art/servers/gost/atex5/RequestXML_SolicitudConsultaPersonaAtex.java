/*
 * Builds the signed SOAP request for a person query by identity document. A request body with the
 * configured user, organism, responsible and version values plus the escaped document number is
 * parsed into a DOM. The DOM is then wrapped in a SOAP envelope, signed and serialized with the
 * inherited RequestXML helpers, in that order.
 */
package art.servers.gost.atex5;

import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.configuration.ConfigurationDetail_ATEX5;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RequestXML_SolicitudConsultaPersonaAtex extends RequestXML {

    public static String getXMLDocument(String nifcif) throws Exception {
        Document document = readInXMLFile(nifcif);
        SOAPMessage message = createSOAPEnvelope(document);
        message = signSOAPMessage(message);
        return outputSOAPMessageToString(message);
    }

    protected static Document readInXMLFile(String nifcif) throws ParserConfigurationException, SAXException, IOException {

        // Shared.configuration has to be a Configuration or this cast throws; its ATEX5 values go
        // into the body without escaping.
        Configuration configuration = (Configuration) Shared.configuration;
        ConfigurationDetail_ATEX5 configurationATEX5 = configuration.detail.atex5;

        String body = "";

        body += "<SolicitudConsultaPersonaAtex xmlns=\"http://webservices.atex.consulta.vehiculos.servicios.trafico.es\">\n";
        body += "<idUsuario>" + configurationATEX5.userIdentifier + "</idUsuario>\n";
        body += "<idOrganismoResponsable>" + configurationATEX5.organismIdentifier + "</idOrganismoResponsable>\n";
        body += "<idResponsable>" + configurationATEX5.responsibleIdentifier + "</idResponsable>\n";
        body += "<version>" + configurationATEX5.version + "</version>\n";
        body += "<tasa/>\n";
        body += "<CriteriosConsultaPersona>\n";
        // Only the caller's value is escaped; a null document number still ends up as the text
        // null.
        body += "<doi>" + escapeXml(nifcif) + "</doi>\n";
        body += "</CriteriosConsultaPersona>\n";
        body += "</SolicitudConsultaPersonaAtex>\n";

        InputStream reader = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        // Any DOCTYPE in the body makes parse throw, and namespace awareness keeps the default
        // namespace on every element for the envelope and signing steps.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(reader);

        return doc;

    }

    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities added by later replacements are not escaped again:
        // "A&B<1" becomes "A&amp;B&lt;1".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

}
