/*
 * Client of the ATEX5 vehicle register: sends the signed vehicle or person query to the
 * configured endpoint through JAX-WS, logging the exchange through the resolvers' handlers, and
 * maps the answer's elements onto the public fields of the same names. A SOAP fault becomes an
 * exception with the fault's text.
 */
package art.servers.gost.atex5;

import art.library.model.devices.gost.types.atex5.PersonATEX5;
import art.library.model.devices.gost.types.atex5.VehicleATEX5;
import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ATEX5 {

    private static final String NAMESPACE = "http://webservices.atex.consulta.vehiculos.servicios.trafico.es";

    /**
     * Returns the vehicle registered with the plate.
     */
    public VehicleATEX5 solicitudConsultaVehiculoAtex(String plate) throws Exception {
        String request = RequestXML_SolicitudConsultaVehiculoAtex.getXMLDocument(plate);
        Element answer = send(request, new SOAPHandlerResolverVehiculo(plate));
        return (VehicleATEX5) read(answer, new VehicleATEX5());
    }

    /**
     * Returns the person with the document number (NIF or CIF).
     */
    public PersonATEX5 solicitudConsultaPersonaAtex(String nifcif) throws Exception {
        String request = RequestXML_SolicitudConsultaPersonaAtex.getXMLDocument(nifcif);
        Element answer = send(request, new SOAPHandlerResolverPersona(nifcif));
        return (PersonATEX5) read(answer, new PersonATEX5());
    }

    /**
     * Sends the signed request to the ATEX5 endpoint and returns the first element of the
     * answer's body.
     */
    private Element send(String request, HandlerResolver resolver) throws Exception {
        String endpoint = ((Configuration) Shared.configuration).detail.atex5.endpoint;
        QName serviceName = new QName(NAMESPACE, "ATEX5");
        QName portName = new QName(NAMESPACE, "ATEX5Port");
        Service service = Service.create(serviceName);
        service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, endpoint);
        service.setHandlerResolver(resolver);
        Dispatch<SOAPMessage> dispatch = service.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);

        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", "text/xml; charset=utf-8");
        SOAPMessage message = MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
        SOAPMessage response = null;
        try {
            response = dispatch.invoke(message);
        } catch (SOAPFaultException e) {
            throw new Exception(e.getFault().getFaultString());
        }
        SOAPBody body = response.getSOAPBody();
        if (body.hasFault()) {
            throw new Exception(body.getFault().getFaultString());
        }
        for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        throw new Exception("Empty ATEX5 answer");
    }

    /**
     * Copies each child element into the public field of the target named like it: text for
     * String, int and long fields, one more entry for List fields, and a nested object otherwise.
     * Elements without a field are skipped.
     */
    private static Object read(Element element, Object target) throws Exception {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element child = (Element) node;
            Field field = null;
            try {
                field = target.getClass().getField(child.getLocalName());
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (field.getType() == List.class) {
                Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) field.get(target);
                if (list == null) {
                    list = new ArrayList<>();
                    field.set(target, list);
                }
                list.add(value(child, type));
            } else {
                field.set(target, value(child, field.getType()));
            }
        }
        return target;
    }

    private static Object value(Element element, Class<?> type) throws Exception {
        String text = element.getTextContent();
        if (type == String.class) {
            return text;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        }
        return read(element, type.getConstructor().newInstance());
    }

}
