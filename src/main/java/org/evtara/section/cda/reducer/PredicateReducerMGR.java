/*
 * A view-scoped JSF bean that sends an uploaded document through a remote reducer web service and
 * keeps the decoded results for the page. postConstruct must run first: it reads the service URL
 * from a properties file under the server instance root, builds the SOAP port and reads a version
 * string from the classpath. Each upload base64-encodes the file and asks the service for a
 * consent document built from the selected preference list. It then sends both to reduceTest and
 * decodes the returned payloads into the string fields the getters expose.
 */
package org.evtara.section.cda.reducer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.evtara.service.CdaService;
import org.evtara.service.DiagnosticResponse;
import org.evtara.service.Evaluate;
import org.evtara.util.LogUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * This class facilitates a one-time run of the new predicate reducer engines and displays a CDS and Redacted CDA document.
 */
@ManagedBean @ViewScoped
public class PredicateReducerMGR implements Serializable {
  private final static LogUtils logger = LogUtils.getLogger(PredicateReducerMGR.class);
  
  /**
   * Classifications chosen on the page, passed unchanged to generateConsentDocument on every
   * upload; an empty list is still sent.
   */
  private List<String> ilhiePreferenceList = new ArrayList<>();

  /**
   * The output fields hold decoded text for display and are cleared at the start of each upload.
   */
  private String cdsInputOutput = "";
  private String cdsOutputOutput = "";
  private String redactionOutput = "";
  private String diagnosticOutput = "";
  private String consentDocument = "";
  private String lastProcessedFileName = "";
  /**
   * Elapsed time of the reduceTest call in milliseconds.
   */
  private double duration = 0;
  private String version;

  private URL url = null;
  /**
   * Namespace and local name of the service, used with the configured URL to build the client.
   */
  private QName qName = new QName("http://service.evtara.org/", "CdaService");
  private CdaService cdaService = null;
  private Evaluate evaluate = null;
  private final String envPropsFileName = "reducer-env.properties";
  private final String webappPropsFileName = "webapp.properties";
  /**
   * If the system property is unset, string concatenation yields a path beginning with
   * "null/config/".
   */
  private final String envPropsPath = System.getProperty("com.sun.aas.instanceRoot")+"/config/";
  
  /**
   * Construct a new PredicateReducerMGR object.
   */
  public PredicateReducerMGR() {
  }

  @PostConstruct
  public void postConstruct() {
    // A missing file, or a malformed URL (MalformedURLException is an IOException), ends up as an
    // IllegalArgumentException that aborts bean creation; the exception thrown at 69 passes
    // through this catch unchanged.
    try (InputStream envStream = new FileInputStream(envPropsPath + envPropsFileName)) {
      Properties envProperties = new Properties();
      envProperties.load(envStream);
      String urlString = envProperties.getProperty("cdaWebservice");
      if (urlString == null) {
        throw new IllegalArgumentException(logger.error("Property cdaWebservice not found in " + envPropsPath + envPropsFileName));
      }
      url = new URL(urlString);
    } catch (IOException ex) {
      throw new IllegalArgumentException(logger.error("Cannot find " + envPropsFileName + " @ " + envPropsPath));
    }
    
    // Failures from here on do not abort creation; an IOException's message is shown as the
    // version instead.
    try {
      cdaService = new CdaService(url, qName);
      evaluate = cdaService.getEvaluatePort();

      // getResourceAsStream returns null when the resource is absent, which is handled in the else
      // branch.
      InputStream propertiesStream = getClass().getClassLoader().getResourceAsStream(webappPropsFileName);
      if (propertiesStream != null) {
        Properties properties = new Properties();
        try (InputStream in = propertiesStream) {
          properties.load(in);
        }
        version = properties.getProperty("version");
      } else {
        version = "Could not find " + webappPropsFileName;
      }
    } catch (IOException ex) {
      version = ex.getMessage();
    }
    
  }
  
  /**
   * Handles one uploaded file; results and the timing land in fields, and any exception is
   * reported on the page rather than rethrown.
   */
  public void fileUploadListener(FileUploadEvent event) {
    final String METHODNAME = "fileUploadListener ";
    final UploadedFile uploadedFile = event.getFile();
    // The file name is recorded before any processing, so it shows even when processing fails.
    lastProcessedFileName = uploadedFile.getFileName();
    cdsInputOutput = "";
    cdsOutputOutput = "";
    redactionOutput = "";
    diagnosticOutput = "";

    try (InputStream inputStream = uploadedFile.getInputstream()) {
      
      // The whole file is read into memory and base64-encoded for the web service call.
      String payload = DatatypeConverter.printBase64Binary(IOUtils.toByteArray(inputStream));
      
      logger.debug(METHODNAME, "DISCLOSURE CLASSIFICATIONS: ", ilhiePreferenceList);
      // The service returns the consent document base64-encoded; the encoded form is sent on and a
      // decoded copy is kept for display.
      String consentDocumentPayload = evaluate.generateConsentDocument(ilhiePreferenceList);

      consentDocument = new String(DatatypeConverter.parseBase64Binary(consentDocumentPayload));
      
      // The service receives the values by position: consent document first, then the uploaded
      // document.
      List<String> input = new ArrayList<>();
      input.add(consentDocumentPayload);
      input.add(payload);
      
      long start = System.nanoTime();
      DiagnosticResponse output = evaluate.reduceTest(input);
      // Nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns becomes 2.5.
      duration = (System.nanoTime() - start) / 1e6;

      if (output != null) {
        if (output.getCdsInputPayload() != null) {
          cdsInputOutput = new String(DatatypeConverter.parseBase64Binary(output.getCdsInputPayload()));
        } else {
          logger.error(METHODNAME, "cdsInputOutput is null");
        }

        if (output.getCdsOutputPayload() != null) {
          cdsOutputOutput = new String(DatatypeConverter.parseBase64Binary(output.getCdsOutputPayload()));
        } else {
          logger.error(METHODNAME, "cdsOutputOutput is null");
        }
        
        redactionOutput = "";
        // Decoded parts are joined with no separator, so an empty list leaves an empty string.
        for (String item : output.getRedactedOutputPayloads()) {
          redactionOutput += new String(DatatypeConverter.parseBase64Binary(item));
        }
        
        for (String diagnosticMessage : output.getDiagnosticOutputs()) {
          // Each message is followed by a blank line; the field was reset above, so nothing
          // carries over from earlier uploads.
          diagnosticOutput += diagnosticMessage + "\n\n";
        }
      } else {
        logger.error(METHODNAME, "output is null");
      }

    } catch (Exception ex) {
      logger.error(ex);
      FacesContext context = FacesContext.getCurrentInstance();
      context.addMessage(null, new FacesMessage("Exception", ExceptionUtils.getStackTrace(ex)));
      redactionOutput = ExceptionUtils.getStackTrace(ex);
    }
  }

  public String getConsentDocument() {
    return consentDocument;
  }

  public void setConsentDocument(String consentDocument) {
    this.consentDocument = consentDocument;
  }

  public List<String> getIlhiePreferenceList() {
    return ilhiePreferenceList;
  }

  public void setIlhiePreferenceList(List<String> ilhiePreferenceList) {
    // Every assignment from the page is logged.
    logger.info(ilhiePreferenceList);
    this.ilhiePreferenceList = ilhiePreferenceList;
  }

  public String getCdsOutputOutput() {
    return cdsOutputOutput;
  }

  public void setCdsOutputOutput(String cdsOutputOutput) {
    this.cdsOutputOutput = cdsOutputOutput;
  }
  
  public String getCdsInputOutput() {
    return cdsInputOutput;
  }

  public void setCdsInputOutput(String cdsInputOutput) {
    this.cdsInputOutput = cdsInputOutput;
  }

  public String getRedactionOutput() {
    return redactionOutput;
  }

  public void setRedactionOutput(String redactionOutput) {
    this.redactionOutput = redactionOutput;
  }

  public String getDiagnosticOutput() {
    return diagnosticOutput;
  }

  public void setDiagnosticOutput(String diagnosticOutput) {
    this.diagnosticOutput = diagnosticOutput;
  }

  public String getLastProcessedFileName() {
    return lastProcessedFileName;
  }

  public void setLastProcessedFileName(String lastProcessedFileName) {
    this.lastProcessedFileName = lastProcessedFileName;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public double getDuration() {
    return duration;
  }

  public void setDuration(double duration) {
    this.duration = duration;
  }
  
}
