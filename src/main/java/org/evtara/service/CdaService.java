package org.evtara.service;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/** The JAX-WS client of the remote CDA web service. */
public class CdaService extends Service {
  public CdaService(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  /**
   * The port name and namespace must match those in the WSDL, or getPort throws.
   */
  public Evaluate getEvaluatePort() {
    return getPort(new QName("http://service.evtara.org/", "EvaluatePort"), Evaluate.class);
  }
}
