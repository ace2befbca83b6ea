/*
 * Workflow tool that publishes a source document into the folder whose title is the crid property,
 * then deletes the source. runTool reads and checks the properties into instance fields, and
 * publishToConfirm then uses those fields. publishToConfirm copies the source's current file into
 * a new "<doctype> - Returned" document. It creates three more documents holding the tag map as
 * XML, the matched text and the full text, and copies the returned document's index and field
 * values onto them. A missing resid, crid, matchedtxt or fulltxt makes runTool return FALSE, while
 * an EJBException raised before publishing is rethrown as AuditRollbackException.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.Resource;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.SystemConfig;
import com.brarotro.docmgr.util.DocMgrFactory;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.EntityType;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.tools.log4j.Configurator;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.WorkitemData;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.EJBException;

import org.apache.log4j.Category;

public class PublishConfirm implements WorkflowClassTool
{
  static Category log = Category.getInstance( PublishConfirm.class.getName( ) );

  /**
   * Set by runTool and read by publishToConfirm, so publishToConfirm depends on runTool having
   * filled these in the same call.
   */
  private int resId = -1;
  private String tradeFolderTitle;
  private String doctype;
  private ResourceLocal docRes;
  private Vector tagMap;
  /**
   * Replaced by the required properties before use; the empty defaults are never published.
   */
  private String matchedtxt = "";
  private String fulltxt = "";

  public PublishConfirm( )
  {
    Configurator.setLog( );
  }

  public static PublishConfirm getInstance()
  {
    return new PublishConfirm();
  }

  /*
   * mainline tool processing function
   *
   */
  public Boolean runTool(ActivityItemLocal activityItem, Map parameters) throws AuditRollbackException
  {
    try
    {
      WorkitemData wdata = activityItem.getWorkitemLocal( ).getData( );


      // get the resId from the properties
      // ----------------------------------------------------------------------------

      if( wdata.getProperties().containsKey( "resid" ) == false )
      {
        log.error( "No resid found in property bag." );
        throw new DemoException( "No resid found in property bag." );
      }

      // resid must be an Integer. Any other type throws ClassCastException, which none of the
      // catches below handle, so it leaves runTool uncaught.
      resId = ( (Integer)wdata.getProperties().get( "resid" ) ).intValue();

      // get the Document Match String from the properties
      // ----------------------------------------------------------------------------
      if( wdata.getProperties().containsKey( "crid" ) == false )
      {
        log.error( "Error: no  confirm String found in property bag passed to PublishConfirm tool" );
        throw new DemoException( "Error: no  confirm String found in property bag passed to PublishConfirm tool" );
      }
      // Used as a folder title in publishToConfirm, not as an ID.
      tradeFolderTitle = (String) wdata.getProperties().get( "crid" );

      // get the Document Type String from the properties
      // ----------------------------------------------------------------------------
      doctype = (String) wdata.getProperties( ).get( "doctype" );

      // get the Tag Map from the properties
      // ----------------------------------------------------------------------------
      log.debug( "PublishConfirm.runTool: getting tagMap" );
      // Must be a Vector of NVPair. If it is absent, publishToConfirm fails at elements() and
      // runTool returns FALSE.
      tagMap = (Vector) wdata.getProperties( ).get( "TagMap" );

      // get the Matched Text from the properties
      // ----------------------------------------------------------------------------
      log.debug( "PublishConfirm.runTool: getting matchedtxt" );
      if( wdata.getProperties().containsKey( "matchedtxt" ) == false )
      {
        log.error( "Error: no  matchedtxt  String found in property bag passed to publish tool" );
        throw new DemoException( "No matchedtxt String found in property bag passed to publish tool" );
      }
      matchedtxt = (String) wdata.getProperties().get( "matchedtxt" );

      // get the Full Text from the properties
      // ----------------------------------------------------------------------------
      log.debug( "PublishConfirm.runTool: getting fulltxt" );
      if( wdata.getProperties().containsKey( "fulltxt" ) == false )
      {
        log.error( "No fulltxt  String found in property bag passed to publish tool" );
        throw new DemoException( "No fulltxt String found in property bag passed to publish tool" );
      }
      fulltxt = (String) wdata.getProperties().get( "fulltxt" );

      // get the document using the resource id
      // ----------------------------------------------------------------------------
      try
      {
        // Any lookup failure is wrapped as a WorkflowException, so runTool returns FALSE before
        // anything is published.
        docRes = Util.getDocRes( resId );
      }
      catch( Exception e )
      {
        throw new WorkflowException( e );
      }

      // publish the document to the trade folder
      // ----------------------------------------------------------------------------
      publishToConfirm( );

    }
    catch ( EJBException ex )
    {
      // EJBException is unchecked. publishToConfirm wraps every exception itself, so this branch
      // only sees failures from the property reads above, and it throws to the caller instead of
      // returning FALSE.
      throw new AuditRollbackException( ex.getMessage( ) );
    }
    catch( DemoException ex )
    {
      log.debug( "Exception in runTool : " + ex.getMessage( ), ex );
      log.error( "Exception in runTool : " + ex.getMessage( ) ) ;
      return Boolean.FALSE;
    }
    catch( WorkflowException ex )
    {
      log.debug( "Exception in runTool : " + ex.getMessage( ), ex );
      log.error( "Exception in runTool : " + ex.getMessage() );
      return Boolean.FALSE;
    }

    return Boolean.TRUE;
  }

  /**
   * Every failure is logged here and rethrown as a WorkflowException, so runTool returns FALSE if
   * publishing stopped partway. The source is kept because its removal is the last step.
   */
  private void publishToConfirm( ) throws WorkflowException
  {
    try
    {
      DocMgrFactory docMgr = DocMgrFactoryInternal.getInstance( );
      SystemConfig syscfg = docMgr.getSystemConfigHome( ).create( );

      // find the trade folder ID
      // ----------------------------------------------------------------------------
      log.debug( "Searching for folder: " + tradeFolderTitle );

      // If several folders share the title, the first one returned is used. If none match, get(0)
      // throws, and runTool returns FALSE before any document is created.
      List tradeFolderList = (List) docMgr.getResourceHome().findFolderByTitle( tradeFolderTitle );
      Resource tradeFolder = (Resource) tradeFolderList.get( 0 );

      // copy the document to the trade folder
      // ----------------------------------------------------------------------------
      Resource returnedDoc = docMgr.getResourceHome().createDocument( tradeFolder.getId(), doctype + " - Returned" );

      // Takes the source's current version. The extension is then set to "tif" whatever the source
      // file's format.
      FileData fd = docRes.getFileVersion( docRes.getCurrentVersion(), false );
      fd.extension = "tif"; // todo get rid of hard-coding extension
      returnedDoc.putFile( fd );

      // update the doctitle index of the resource
      // ----------------------------------------------------------------------------
      int docTitleIndex = Integer.parseInt( syscfg.getEntityType( tradeFolder.getData().getEntityType() ).getDocTitleIndex() );
      // The title slot position comes from the trade folder's entity type but is written into the
      // returned document's index.
      ResourceData returnedDocData = returnedDoc.getData();
      // For doctype "Confirm", the title becomes "Confirm - Returned".
      returnedDocData.getIndex()[ docTitleIndex ] = doctype + " - Returned";
      returnedDoc.setData( returnedDocData );

      // All three documents are created in the same folder. The full-text document is always
      // titled "Full Text Results", whatever the doctype.
      Resource tagMap = docMgr.getResourceHome( ).createDocument( tradeFolder.getId( ), doctype + " - TagMap" );
      Resource ocrnv = docMgr.getResourceHome( ).createDocument( tradeFolder.getId( ), doctype + " - OCR NV Pairs" );
      Resource ocrtext = docMgr.getResourceHome( ).createDocument( tradeFolder.getId( ), "Full Text Results" );

      // Load the indexes of those documents with the index of the returned document
      // ----------------------------------------------------------------------------
      EntityType et = syscfg.getEntityType( returnedDoc.getData( ).getEntityType( ) );
      // Index and field slots are written through these data objects and saved with setData after
      // both copy loops.
      ResourceData tagMapData = tagMap.getData( );
      ResourceData ocrnvData = ocrnv.getData( );
      ResourceData ocrtextData = ocrtext.getData( );
      // Every slot is copied from the returned document. Only the title slot, and only when its
      // entity type says "string", gets a suffix: "Confirm - Returned" becomes "Confirm - Returned
      // - TagMap", "... - ocr n/v pairs" and "... - ocr full text".
      for( int i=0; i<returnedDocData.getIndex( ).length; i++ )
      {
        if( i == docTitleIndex )
        {
          if( ( (String) et.getIndexType( ).get( i ) ).equalsIgnoreCase( "string" ) )
          {
            tagMapData.getIndex( )[ i ] = returnedDocData.getIndex( )[ i ] + " - TagMap";
            ocrnvData.getIndex( )[ i ] = returnedDocData.getIndex( )[ i ] + " - ocr n/v pairs";
            ocrtextData.getIndex( )[ i ] = returnedDocData.getIndex( )[ i ] + " - ocr full text";
          }
          else
          {
            tagMapData.getIndex()[ i ] = returnedDocData.getIndex( )[ i ];
            ocrnvData.getIndex()[ i ] = returnedDocData.getIndex( )[ i ];
            ocrtextData.getIndex()[ i ] = returnedDocData.getIndex( )[ i ];
          }
        }
        else
        {
          tagMapData.getIndex( )[ i ] = returnedDocData.getIndex( )[ i ];
          ocrnvData.getIndex( )[ i ] = returnedDocData.getIndex( )[ i ];
          ocrtextData.getIndex( )[ i ] = returnedDocData.getIndex( )[ i ];
        }
      }
      // The returned document's field count bounds this loop, and the three new documents receive
      // the same values slot by slot.
      for( int i=0; i<returnedDocData.getFields( ).length; i++ )
      {
        tagMapData.getFields( )[ i ] = returnedDocData.getFields( )[ i ];
        ocrnvData.getFields( )[ i ] = returnedDocData.getFields( )[ i ];
        ocrtextData.getFields( )[ i ] = returnedDocData.getFields( )[ i ];
      }

      // Saved only after both loops, so each document gets its full index and field set in one
      // update.
      tagMap.setData( tagMapData );
      ocrnv.setData( ocrnvData );
      ocrtext.setData( ocrtextData );


      // Load the tagmap into xml format
      // ----------------------------------------------------------------------------
      log.debug( "publishToConfirm: Loading TagMap into xml" );
      // Built by string concatenation, with each name and value wrapped in CDATA and tags
      // separated only by tabs. For the pair Amount/1500, this appends
      // "\t<tag>\t\t<name><![CDATA[Amount]]></name>\t\t<value><![CDATA[1500]]></value>\t</tag>".
      String tagMapXml = "<tag-map>\n";
      NVPair nvPair;
      for( Enumeration e = this.tagMap.elements( ); e.hasMoreElements( ); )
      {
        nvPair = (NVPair)e.nextElement( ); // get the current nvpair
        log.debug( "publishToConfirm: adding nvpair to xml string" );
        log.debug( "publishToConfirm: name=" + nvPair.getName( ) );
        log.debug( "publishToConfirm: value={" + nvPair.getValue( ) + "}" );

        tagMapXml += "\t<tag>";
        tagMapXml += "\t\t<name><![CDATA[" + nvPair.getName( ) + "]]></name>";
        tagMapXml += "\t\t<value><![CDATA[" + nvPair.getValue( ) + "]]></value>";
        tagMapXml += "\t</tag>";
      }
      tagMapXml += "</tag-map>";
      // put the tagmap xml string onto the doc and into the db
      // ----------------------------------------------------------------------------
      log.debug( "publishToConfirm: tagMapXml=" + tagMapXml );
      FileData tagMapXmlFd = new FileData();
      // getBytes uses the platform default charset, both for the stored file and for the full-text
      // copy.
      tagMapXmlFd.data = tagMapXml.getBytes( );
      tagMapXmlFd.extension = "xml"; // todo get rid of hard-coding extension
      tagMap.putFile( tagMapXmlFd );
      tagMap.putFullText( tagMapXml.getBytes( ) );

      // Each new document is unlocked only after its file and full text are both stored.
      tagMap.unlockCurrentVersion( );

      // Load the matched text into plain text format
      // ----------------------------------------------------------------------------
      FileData matchedFd = new FileData( );
      matchedFd.data = matchedtxt.getBytes( );
      matchedFd.extension = "txt";
      // The matched text is stored under the "OCR NV Pairs" document, and the full text under
      // "Full Text Results" below.
      ocrnv.putFile( matchedFd );
      ocrnv.putFullText( matchedtxt.getBytes( ) );
      ocrnv.unlockCurrentVersion( );


      // Load the full text into plain text format
      // ----------------------------------------------------------------------------
      FileData fullFd = new FileData( );
      fullFd.data = fulltxt.getBytes( );
      fullFd.extension = "txt";
      ocrtext.putFile( fullFd );
      ocrtext.putFullText( fulltxt.getBytes( ) );
      ocrtext.unlockCurrentVersion( );

      // remove the source document
      // ----------------------------------------------------------------------------
      docRes.remove( );
    }
    catch ( Exception e )
    {
      // Prints the stack trace as well as logging it. Documents created earlier in this method are
      // left in the folder.
      e.printStackTrace( );
      log.error( "Exception in PublishConfirm Tool : in publishToConfirm()" + e.getMessage() );
      throw new WorkflowException( e );
    }
  }
}
