package org.evtara.service;

import java.util.List;

import javax.jws.WebService;

/** The remote CDA web service's port; payloads are Base64 encoded. */
@WebService(targetNamespace = "http://service.evtara.org/")
public interface Evaluate {
  /**
   * The namespace must match the port QName that CdaService passes to getPort.
   */
  String generateConsentDocument(List<String> disclosureClassifications);

  DiagnosticResponse reduceTest(List<String> consentAndDocument);
}
