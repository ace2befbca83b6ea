/*
 * Workflow tool that reads name/value pairs from the workitem's XMLTagMap property and runs one
 * product instance search per pair. For every CommonReferenceID returned by a non-Inbound result,
 * it counts how many searches returned it. runTool builds those counts, and sortCridsByMatches
 * orders them and appends the keys to mapKeys, highest count first. Both are then written back to
 * the workitem properties as CRIDMap and mapKeys. mapKeys is instance state that is only ever
 * appended to, and getInstance returns a fresh object on each call.
 */
package com.brarotro.inbound;

import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.prodinst.FATableHelper;
import com.brarotro.scrittura.prodinst.VariableImpl;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.tools.log4j.Configurator;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Category;

public class PreIndexing implements WorkflowClassTool
{
  static Category log = Category.getInstance( PreIndexing.class.getName( ) );
  /**
   * Filled only by sortCridsByMatches and published as the "mapKeys" property. It is never
   * cleared, so a second runTool on the same instance would add its keys after the first run's
   * keys.
   */
  private ArrayList mapKeys = new ArrayList( );

  public PreIndexing( )
  {
    Configurator.setLog( );
  }

  public static PreIndexing getInstance( )
  {
    return new PreIndexing( );
  }

  /*
   * mainline tool processing function
   *
   */
  public Boolean runTool( ActivityItemLocal activityItem, Map parameters ) throws AuditRollbackException
  {
    try
    {
      WorkitemLocal workitem = activityItem.getWorkitemLocal( );
      WorkitemData wdata = workitem.getData( );
      HashMap props = wdata.getProperties( );

      // The found instance is not kept. Any exception from this lookup reaches the catch at the
      // end, and runTool then returns FALSE without writing properties.
      IpiScritturaFactoryUtil.getFactory( )
                             .getProductInstanceLocalHome( )
                             .findByPrimaryKey( wdata.getRemoteId( ) );

      String xmlTagMap = (String)props.get( "XMLTagMap" );

      ArrayList namesList = new ArrayList( );
      ArrayList valuesList = new ArrayList( );
      // The loop reads both lists at the same index x, so the names and values are treated as
      // parallel lists.
      Util.buildNameAndValueArraysFromXml( xmlTagMap, namesList, valuesList );

      // Maps each CommonReferenceID to the number of matching non-Inbound search results across
      // all tag pairs.
      HashMap crid = new HashMap( );

      for( int x=0;x<namesList.size( );x++ )
      {
        ArrayList attribs = new ArrayList( );
        // check if attrib is one of "Party" attribs
        String attrib = ( (String)namesList.get(x) );
        // Only this test trims and ignores case; other names are used exactly as given. For
        // example, " From " becomes "Party[A]", while " Amount " keeps its blanks.
        if( attrib.trim( ).equalsIgnoreCase( "from" ) )
        {
          attrib="Party[A]";
        }
        else
        if( attrib.trim( ).equalsIgnoreCase( "to" ) )
        {
          attrib="Party[B]";
        }
        attribs.add( attrib );

        ArrayList operations = new ArrayList( );
        ArrayList values = new ArrayList( );
        String value = ( (String)valuesList.get(x) ).trim( );

        // check missing value extract type
        VariableDefinition varDef = FATableHelper.findVariableDef( attrib );
        // For the five typed kinds, a value that fails isValid skips the whole pair, including the
        // [A] and [B] lookups below. For example, "abc" for an Integer variable adds no search at
        // all.
        if( varDef != null &&
            ( varDef.getValueType( ).equalsIgnoreCase( "CurrencyAmount" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Boolean" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Date" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Double" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Integer" ) )
          )
        {
          VariableImpl valueImpl = VariableImpl.getImpl( varDef.getValueType( ) );
          if( !valueImpl.isValid( value, null, "", null ) )
          {
            log.debug( "Failed parsing: " + attrib + " to type: " + varDef.getValueType( ) + " with value: " + value );
            continue;
          }
        }

        // Each lookup that finds a definition adds one operation and one value. Changes to value
        // carry over to later lookups: "ACME%" for a string base and a string [A] variable sends
        // "ACME" both times.
        if( varDef != null )
        {
          if( varDef.getValueType( ).equalsIgnoreCase( "CurrencyAmount" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Boolean" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Date" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Double" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Integer" ) )
          {
            // exact value
            operations.add( "=" );
            // strip the currency prefix
            if( varDef.getValueType( ).equalsIgnoreCase( "CurrencyAmount" ) &&
                value.startsWith( "USD" ) )
            {
              // Drops "USD" and the blanks after it, e.g. "USD 1500.00" becomes "1500.00".
              value = value.substring( 3 ).trim( );
            }
          }
          else
          {
            // like
            operations.add( "LIKE" );
            // check for LIKE compatibility
            if( value.endsWith( "%" ) )
            {
              // Drops a single trailing "%", so "ACME%%" becomes "ACME%".
              value = value.substring( 0, value.length( ) - 1 );
            }
          }
          values.add( value );
        }

        // checking for Party[A] or From variable
        varDef = FATableHelper.findVariableDef( attrib+"[A]" );
        if( varDef != null )
        {
          if( varDef.getValueType( ).equalsIgnoreCase( "CurrencyAmount" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Boolean" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Date" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Double" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Integer" ) )
          {
            //exact value
            operations.add( "=" );
            // strip the currency prefix
            if( varDef.getValueType( ).equalsIgnoreCase( "CurrencyAmount" ) &&
                value.startsWith( "USD" ) )
            {
              value = value.substring( 3 ).trim( );
            }
          }
          else
          {
            // like
            operations.add( "LIKE" );
            // check for LIKE compatibility
            if( value.endsWith( "%" ) )
            {
              value = value.substring( 0, value.length( ) - 1 );
            }
          }
          values.add( value );
        }
        // checking for Party[B] or To variable
        varDef = FATableHelper.findVariableDef( attrib+"[B]" );
        if( varDef != null )
        {
          if( varDef.getValueType( ).equalsIgnoreCase( "CurrencyAmount" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Boolean" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Date" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Double" ) ||
              varDef.getValueType( ).equalsIgnoreCase( "Integer" ) )
          {
            //exact value
            operations.add( "=" );
            // strip the currency prefix
            if( varDef.getValueType( ).equalsIgnoreCase( "CurrencyAmount" ) &&
                value.startsWith( "USD" ) )
            {
              value = value.substring( 3 ).trim( );
            }
          }
          else
          {
            // like
            operations.add( "LIKE" );
            // check for LIKE compatibility
            if( value.endsWith( "%" ) )
            {
              value = value.substring( 0, value.length( ) - 1 );
            }
          }
          values.add( value );
        }

        // search for matching product instances
        ArrayList names = new ArrayList( );
        ArrayList others = new ArrayList( );
        ArrayList results = new ArrayList( );
        // If no definition matched, no search runs, results stays empty and this pair adds no
        // counts.
        if( values.size( ) > 0 )
        {
          results = (ArrayList)( IpiScritturaFactoryUtil.getFactory( ).getProductInstanceLocalHome( ).runSearch(
                   attribs, operations, values, names, others, 0, -100, "stringmap", false, null ) );
        }

        for( int y=0; y<results.size( ); y++ )
        {
          HashMap rmap = (HashMap) results.get( y );
          String currentCrid = ( (String)rmap.get( "CommonReferenceID" ) );

          String prodType = ( (String)rmap.get( "ProductType" ) );
          // Results of type Inbound are ignored. A CRID returned twice, by one search or by
          // separate pairs, is counted twice; for example, hits on "C1" from two pairs give C1=2.
          if( !prodType.equalsIgnoreCase( "Inbound" ) )
          {
            Integer amount = null;
            if( crid.containsKey( currentCrid ) )
            {
              Integer subtotal = (Integer)crid.get( currentCrid );
              amount = new Integer( subtotal.intValue( ) + 1 );
            }
            else
            {
              amount = new Integer( 1 );
            }
            crid.put( currentCrid, amount );
          }
        }

      }

      // CRIDMap is a HashMap and carries no order; the ranking lives only in mapKeys.
      props.put( "CRIDMap", sortCridsByMatches( crid ) );
      props.put( "mapKeys", mapKeys );
      wdata.setProperties( props );
      workitem.setData( wdata );

    }
    catch( Exception e )
    {
      // Only the message is logged. Properties are written only after every pair has been
      // processed, so a failure part way through leaves them unwritten.
      log.error( "Exception in runTool : " + e.getMessage( ) );
      return Boolean.FALSE;
    }

    return Boolean.TRUE;
  }

  /**
   * Copies the entries into two parallel Vectors, bubble sorts them ascending by count, and then
   * walks backwards to fill mapKeys and the returned map. For {C1=1, C2=3, C3=2}, the sort gives
   * keys [C1,C3,C2], so mapKeys receives C2, C3, C1. An empty map skips every loop and leaves
   * mapKeys unchanged.
   */
  private HashMap sortCridsByMatches( HashMap map )
  {
    Vector vKeys = new Vector( );
    Vector vValues = new Vector( );
    HashMap retval = new HashMap( );

    int count = 0;
    Set set = map.entrySet( );
    Iterator i = set.iterator( );
    while( i.hasNext( ) )
    {
      Map.Entry me = (Map.Entry) i.next( );
      String key = (String)me.getKey( );
      Integer value = (Integer)me.getValue( );
      vKeys.add( count, key );
      vValues.add( count, value );
      count++;
    }

    //Now, sorting using bubble sort.
    Object tmpObj;
    int limit = map.size( );
    for( int x=0; x<limit-1; x++ )
    {
      // Each pass moves the smallest remaining count leftward into position x.
      for( int y=limit-1; y>=(x+1); y-- )
      {
        // The strict less-than leaves equal counts in their HashMap iteration order, and that
        // order is then reversed into mapKeys.
        if( (( (Integer)vValues.get( y ) ).intValue( ) ) < ( ( (Integer)vValues.get( y-1 ) ).intValue( ) ) )
        {
          // swap int
          tmpObj = vValues.elementAt( y );
          // Keys are swapped together with values so the two Vectors stay paired.
          vValues.setElementAt( vValues.elementAt( y-1 ), y );
          vValues.setElementAt( tmpObj, y-1 );
          // swap crid
          tmpObj = vKeys.elementAt( y );
          vKeys.setElementAt( vKeys.elementAt( y-1 ), y );
          vKeys.setElementAt( tmpObj, y-1 );
        }
      }
    }

    // load into the map and key list, highest count first
    for( int x=vKeys.size( )-1; x>-1; x-- )
    {
      mapKeys.ensureCapacity( vKeys.size( ) );
      log.debug( ">>>>> x = " + x );
      log.debug( ">>>>> (String)vKeys.get(x) " + vKeys.get(x) );
      mapKeys.add( vKeys.get( x ) );
      retval.put( vKeys.get( x ), vValues.get( x ) );
    }

    return retval;
  }

}
