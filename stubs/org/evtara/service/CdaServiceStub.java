package org.evtara.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Endpoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A stand-in for the remote CDA web service, which can't be had here; the README says what it does. */
@WebService(serviceName = "CdaService", portName = "EvaluatePort", targetNamespace = "http://service.evtara.org/",
    endpointInterface = "org.evtara.service.Evaluate")
public class CdaServiceStub implements Evaluate {

  public static void main(String[] args) {
    Endpoint.publish("http://localhost:8088/CdaService", new CdaServiceStub());
  }

  @Override
  public String generateConsentDocument(List<String> disclosureClassifications) {
    Document consent = parse("<consent/>".getBytes());
    for (String code : disclosureClassifications) {
      Element disclosed = consent.createElement("disclosed");
      disclosed.setAttribute("code", code);
      consent.getDocumentElement().appendChild(disclosed);
    }
    return encode(consent);
  }

  @Override
  public DiagnosticResponse reduceTest(List<String> consentAndDocument) {
    List<String> disclosed = new ArrayList<>();
    NodeList codes = parse(Base64.getDecoder().decode(consentAndDocument.get(0))).getElementsByTagName("disclosed");
    for (int i = 0; i < codes.getLength(); i++) {
      disclosed.add(((Element) codes.item(i)).getAttribute("code"));
    }
    Document cda = parse(Base64.getDecoder().decode(consentAndDocument.get(1)));
    NodeList sections = cda.getElementsByTagNameNS("*", "section");
    List<Element> withheld = new ArrayList<>();
    String facts = "";
    String decisions = "";
    DiagnosticResponse response = new DiagnosticResponse();
    for (int i = 0; i < sections.getLength(); i++) {
      Element section = (Element) sections.item(i);
      Element title = child(section, "title");
      Element code = child(section, "confidentialityCode");
      String name = "section " + (i + 1) + (title == null ? "" : " (" + title.getTextContent().trim() + ")");
      String value = code == null ? "none" : code.getAttribute("code");
      boolean permit = code == null || disclosed.contains(value);
      facts += name + ": confidentialityCode " + value + "\n";
      decisions += name + ": " + (permit ? "permit" : "deny") + "\n";
      if (!permit) {
        withheld.add(section);
        response.getDiagnosticOutputs().add(name + " withheld: " + value + " is not disclosed");
      }
    }
    for (Element section : withheld) {
      section.getParentNode().removeChild(section);
    }
    response.setCdsInputPayload(Base64.getEncoder().encodeToString(facts.getBytes()));
    response.setCdsOutputPayload(Base64.getEncoder().encodeToString(decisions.getBytes()));
    response.getRedactedOutputPayloads().add(encode(cda));
    return response;
  }

  private static Element child(Element parent, String localName) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (localName.equals(node.getLocalName())) {
        return (Element) node;
      }
    }
    return null;
  }

  private static Document parse(byte[] xml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    } catch (Exception ex) {
      throw new IllegalArgumentException("The document is not XML: " + ex.getMessage(), ex);
    }
  }

  private static String encode(Document document) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(bytes));
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
}
