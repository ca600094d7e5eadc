/*
 * Tests PredicateReducerMGR against CdaServiceStub, which is published once over SOAP on local
 * port 18088 before any test runs. To start a bean, the test writes a settings file under config
 * in a temporary folder, points the com.sun.aas.instanceRoot system property there and calls
 * postConstruct, as a container would. Uploads go through fileUploadListener with a mocked
 * UploadedFile, whose stream is spied on to check that the bean closes it.
 */
package org.evtara.section.cda.reducer;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.xml.ws.Endpoint;

import org.apache.commons.io.IOUtils;
import org.evtara.service.CdaServiceStub;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

public class PredicateReducerMGRTest {
  /**
   * The one setting the bean needs: the WSDL address of the service published below.
   */
  private static final String SETTINGS = "cdaWebservice=http://localhost:18088/CdaService?wsdl";

  @Rule
  public TemporaryFolder instanceRoot = new TemporaryFolder();

  @BeforeClass
  public static void publishService() {
    // Shared by all tests in this class; the address must match the one in SETTINGS.
    Endpoint.publish("http://localhost:18088/CdaService", new CdaServiceStub());
  }

  @Test
  public void startReadsVersionAndFailsWithoutServiceSettings() throws Exception {
    assertEquals("1.0", startBean(SETTINGS).getVersion());
    // An empty settings file exists but lacks cdaWebservice, so the start must fail with
    // IllegalArgumentException.
    String message = assertThrows(IllegalArgumentException.class, () -> startBean("")).getMessage();
    assertTrue(message, message.startsWith("Property cdaWebservice not found in "));
    // The earlier calls left a file behind, and startBean(null) writes none, so deleting it makes
    // the next start find no file.
    new File(instanceRoot.getRoot(), "config/reducer-env.properties").delete();
    message = assertThrows(IllegalArgumentException.class, () -> startBean(null)).getMessage();
    assertTrue(message, message.startsWith("Cannot find reducer-env.properties @ "));
    // Lists the open file descriptors of this process, a Linux-only path, and checks that none
    // still points at a properties file, so each start must close what it read, even when it
    // throws.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      assertFalse(fd.getCanonicalPath().endsWith(".properties"));
    }
  }

  @Test
  public void uploadWithholdsUndisclosedSectionsAndReportsFailures() throws Exception {
    PredicateReducerMGR bean = startBean(SETTINGS);
    // Only PSY is disclosed, so, as the expectations below show, the HIV section is denied and the
    // other two are permitted.
    bean.setIlhiePreferenceList(Arrays.asList("PSY"));
    upload(bean, "sample-cda.xml", IOUtils.toByteArray(getClass().getResource("/sample-cda.xml")));
    assertEquals("sample-cda.xml", bean.getLastProcessedFileName());
    assertTrue(bean.getConsentDocument().contains("<disclosed code=\"PSY\"/>"));
    assertTrue(bean.getCdsInputOutput().contains("(HIV results): confidentialityCode HIV"));
    assertEquals("section 1 (Mental health): permit\nsection 2 (HIV results): deny\nsection 3 (Allergies): permit\n",
        bean.getCdsOutputOutput());
    String redacted = bean.getRedactionOutput();
    assertTrue(redacted, redacted.contains("Mental health") && redacted.contains("Allergies") && !redacted.contains("HIV"));
    assertEquals("section 2 (HIV results) withheld: HIV is not disclosed\n\n", bean.getDiagnosticOutput());
    assertTrue(bean.getDuration() > 0);

    FacesContext context = mock(FacesContext.class);
    // Sets the mock as the current FacesContext so the bean's error message reaches it, then
    // clears it so later tests don't see it.
    CurrentFacesContext.set(context);
    upload(bean, "notes.txt", "not XML".getBytes());
    CurrentFacesContext.set(null);
    // A null client id makes this a global message rather than one tied to a component.
    verify(context).addMessage(isNull(), any());
    assertTrue(bean.getRedactionOutput().contains("The document is not XML"));
    // A failed upload must blank these three outputs rather than keep those of the earlier file.
    assertEquals("", bean.getCdsInputOutput() + bean.getCdsOutputOutput() + bean.getDiagnosticOutput());
  }

  private PredicateReducerMGR startBean(String settings) throws Exception {
    if (settings != null) {
      new File(instanceRoot.getRoot(), "config").mkdir();
      Files.write(instanceRoot.getRoot().toPath().resolve("config/reducer-env.properties"), settings.getBytes());
    }
    // The bean looks for config/reducer-env.properties under this directory, as the error messages
    // checked above show.
    System.setProperty("com.sun.aas.instanceRoot", instanceRoot.getRoot().getPath());
    PredicateReducerMGR bean = new PredicateReducerMGR();
    bean.postConstruct();
    return bean;
  }

  private static void upload(PredicateReducerMGR bean, String fileName, byte[] content) throws Exception {
    UploadedFile file = mock(UploadedFile.class);
    InputStream stream = spy(new ByteArrayInputStream(content));
    when(file.getFileName()).thenReturn(fileName);
    when(file.getInputstream()).thenReturn(stream);
    bean.fileUploadListener(new FileUploadEvent(new UIOutput(), file));
    verify(stream).close();
  }

  /**
   * setCurrentInstance is protected in FacesContext, so this subclass exists only to reach it and
   * is never instantiated.
   */
  private abstract static class CurrentFacesContext extends FacesContext {
    static void set(FacesContext context) {
      setCurrentInstance(context);
    }
  }
}
