package com.brarotro.inbound;

import com.brarotro.docmgr.remote.ResourceBean;
import com.brarotro.docmgr.remote.ResourceStore;
import com.brarotro.scrittura.remote.ProductInstanceBean;
import com.brarotro.scrittura.remote.ProductInstanceStore;
import com.brarotro.workflow.WorkflowRunner;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Plays the workflow engine for a test: the example runner over the stand-in server, reading its
 * files from a temporary folder. The server lives as long as the JVM, so each test names its own
 * trades and parties.
 */
public abstract class EngineTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  protected WorkflowRunner engine;

  @Before
  public void startEngine() throws Exception
  {
    engine = new WorkflowRunner(folder.getRoot().toPath());
  }

  @After
  public void stopEngine() throws Exception
  {
    engine.close();
  }

  protected void file(String name, byte[] data) throws Exception
  {
    Files.write(folder.getRoot().toPath().resolve(name), data);
  }

  /** A text file in the folder, as the tools write the full text for matching. */
  public static String textFile(TemporaryFolder folder, String text) throws Exception
  {
    File file = folder.newFile();
    Files.write(file.toPath(), text.getBytes());
    return file.getPath();
  }

  protected ProductInstanceBean instance(String name) throws Exception
  {
    return ProductInstanceStore.STORE.findByPrimaryKey(engine.id(name));
  }

  protected ResourceBean resource(Object id) throws Exception
  {
    return ResourceStore.STORE.findByPrimaryKey(Integer.valueOf(id.toString()));
  }

  protected boolean exists(Object id)
  {
    try {
      resource(id);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /** The documents in the instance's folder, by title. */
  protected HashMap<String, ResourceBean> documents(String name) throws Exception
  {
    HashMap<String, ResourceBean> documents = new HashMap<>();
    for (Object child : resource(instance(name).getDocmgrFolder()).getChildrenLocal()) {
      documents.put(((ResourceBean) child).getIndex(0), (ResourceBean) child);
    }
    return documents;
  }

  protected HashMap bag() throws Exception
  {
    return engine.workitem().getData().getProperties();
  }

  protected static String text(ResourceBean document) throws Exception
  {
    return new String(document.getFileVersion(document.getCurrentVersion(), false).data);
  }

  /** A confirm's OCR text, as the scanner reads it. */
  protected static String confirm(String ref, String from, String to, String notional)
  {
    return "Confirmation of trade\nFrom: " + from + "\nTo: " + to + "\nReference: " + ref + " page 1\nNotional: USD "
        + notional + "\nTrade Date: 03/02/2026\n\n";
  }

  /** What the class's logger writes from now on, one message a line. */
  protected static StringWriter log(Class logged)
  {
    StringWriter log = new StringWriter();
    Logger.getLogger(logged).addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
    return log;
  }
}
