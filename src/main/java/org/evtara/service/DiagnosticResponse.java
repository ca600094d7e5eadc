/*
 * Holds the reply of reduceTest, which JAXB binds through its fields rather than its accessors.
 * The two payloads have getters and setters. The two lists have getters only, and those return the
 * live list, so callers fill a response by adding to it.
 */
package org.evtara.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** What reduceTest returns; payloads are Base64 encoded. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DiagnosticResponse {
  private String cdsInputPayload;
  private String cdsOutputPayload;
  /**
   * These start empty, so a response built in code that never gets entries returns an empty list
   * rather than null.
   */
  private List<String> redactedOutputPayloads = new ArrayList<>();
  private List<String> diagnosticOutputs = new ArrayList<>();

  public String getCdsInputPayload() {
    return cdsInputPayload;
  }

  public void setCdsInputPayload(String cdsInputPayload) {
    this.cdsInputPayload = cdsInputPayload;
  }

  public String getCdsOutputPayload() {
    return cdsOutputPayload;
  }

  public void setCdsOutputPayload(String cdsOutputPayload) {
    this.cdsOutputPayload = cdsOutputPayload;
  }

  public List<String> getRedactedOutputPayloads() {
    return redactedOutputPayloads;
  }

  public List<String> getDiagnosticOutputs() {
    return diagnosticOutputs;
  }
}
