/*
 * Base of the ATEX5 requests: wraps a request document in a SOAP envelope, signs it with
 * WS-Security (an XML signature of the Body inside a wsse:Security header, with the certificate
 * of the ATEX5 keystore as a binary security token) and serializes the message.
 */
package art.servers.gost.atex5;

import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.configuration.ConfigurationDetail_ATEX5;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequestXML {

    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String X509V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    static final String BASE64 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    /**
     * Returns a new SOAP message whose body holds the given document.
     */
    static SOAPMessage createSOAPEnvelope(Document document) throws Exception {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        message.getSOAPBody().addDocument(document);
        message.saveChanges();
        return message;
    }

    /**
     * Signs the body of the message with the private key and certificate of the ATEX5 keystore.
     * The body gets a wsu:Id; a wsse:Security header receives the certificate as a
     * BinarySecurityToken and the XML signature, whose KeyInfo points at that token.
     */
    static SOAPMessage signSOAPMessage(SOAPMessage message) throws Exception {

        ConfigurationDetail_ATEX5 configurationATEX5 = ((Configuration) Shared.configuration).detail.atex5;

        // Private key and certificate
        KeyStore keystore = KeyStore.getInstance(configurationATEX5.keystoreType);
        try (InputStream input = new FileInputStream(configurationATEX5.keystoreLocation)) {
            keystore.load(input, Shared.getText(configurationATEX5.keystorePassword).toCharArray());
        }
        PrivateKey key = (PrivateKey) keystore.getKey(configurationATEX5.certificateAlias, Shared.getText(configurationATEX5.certificatePassword).toCharArray());
        X509Certificate certificate = (X509Certificate) keystore.getCertificate(configurationATEX5.certificateAlias);
        if (key == null || certificate == null) {
            throw new Exception("Certificate " + configurationATEX5.certificateAlias + " not found in " + configurationATEX5.keystoreLocation);
        }

        // Body identifier
        SOAPBody body = message.getSOAPBody();
        String bodyId = "Body-" + System.nanoTime();
        body.addNamespaceDeclaration("wsu", WSU);
        body.setAttributeNS(WSU, "wsu:Id", bodyId);

        // Security header with the certificate
        SOAPHeaderElement security = message.getSOAPHeader().addHeaderElement(new QName(WSSE, "Security", "wsse"));
        security.setMustUnderstand(true);
        String tokenId = "X509-" + System.nanoTime();
        SOAPElement token = security.addChildElement("BinarySecurityToken", "wsse");
        token.setAttribute("EncodingType", BASE64);
        token.setAttribute("ValueType", X509V3);
        token.addNamespaceDeclaration("wsu", WSU);
        token.setAttributeNS(WSU, "wsu:Id", tokenId);
        token.addTextNode(Base64.getEncoder().encodeToString(certificate.getEncoded()));

        // Key information: a reference to the token
        Element tokenReference = message.getSOAPPart().createElementNS(WSSE, "wsse:SecurityTokenReference");
        Element reference = message.getSOAPPart().createElementNS(WSSE, "wsse:Reference");
        reference.setAttribute("URI", "#" + tokenId);
        reference.setAttribute("ValueType", X509V3);
        tokenReference.appendChild(reference);

        // Signature of the body
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference bodyReference = factory.newReference("#" + bodyId, factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(bodyReference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(new DOMStructure(tokenReference)));
        XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo);
        DOMSignContext context = new DOMSignContext(key, security);
        context.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        context.setIdAttributeNS(body, WSU, "Id");
        signature.sign(context);

        message.saveChanges();
        return message;
    }

    /**
     * Serializes the whole SOAP message as UTF-8 text.
     */
    static String outputSOAPMessageToString(SOAPMessage message) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        message.writeTo(output);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

}
