/*
 * Stand-alone program that connects to a workflow server over WebLogic JNDI, creates one workitem
 * in the "Inbound" flow at "Start" and logs its id; every failure is logged, not rethrown.
 */
package com.brarotro.inbound;

import com.brarotro.workflow.remote.WorkflowClient;
import com.brarotro.workflow.remote.WorkflowClientFactory;
import com.brarotro.workflow.remote.WorkflowClientHome;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.Workitem;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class WorkflowLoader
{
  private static Category log = Category.getInstance(WorkflowLoader.class);
  public static void main(String args[])
  {
    InitialContext ctx = null;
    Workitem curItem = null;
    WorkflowClientFactory factory = null;

    try {
       String hostname = "localhost";
       String ctxString = "localhost";
       // The non-secure connection using t3
       
	   String securityPort = "7001";
       String user = "admin";
       String userPwd = "admin";
       String protocol = "t3";
       String factoryInitial = "weblogic.jndi.WLInitialContextFactory";
       String protocolProviderPkgs = "weblogic.jndi.WLInitialContextFactory";
       
	   try
	   {
	 	  // Confirms that the WebLogic JNDI factory class can be loaded; if it cannot, a
	 	  // WorkflowException ends the run through the outer catch.
	 	  Class.forName("weblogic.jndi.WLInitialContextFactory");
		  factoryInitial = protocol + "://" + user + ":" + userPwd;
		  protocolProviderPkgs = "weblogic.jndi.WLInitialContextFactory";
	   }
	   catch (Exception e1){ throw new WorkflowException("Unable to find WebLogic"); }

       // The second setProperty on the same key replaces the first, so the property ends up
       // holding the factory class name.
       System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factoryInitial);
       System.setProperty(Context.INITIAL_CONTEXT_FACTORY, protocolProviderPkgs);
       System.setProperty(Context.SECURITY_PRINCIPAL, ctxString);
       System.setProperty(Context.SECURITY_CREDENTIALS, securityPort);
       // The factory gets the user, password, host and port directly; the client home comes from
       // it.
       factory = new WorkflowClientFactory(user, userPwd, hostname, securityPort);
       WorkflowClientHome home = factory.getClientHome();

       factory.getStateHome();
       WorkflowClient client = home.create();
       ctx = new InitialContext();

       // The workitem's remote reference is narrowed before the cast, as RMI-IIOP requires for
       // remote stubs.
       curItem = (Workitem)PortableRemoteObject.narrow(client.createWorkitem("Inbound", "Start", null, null, null, 9).getEJBObject(), Workitem.class);
       log.debug("Workitem is: " + curItem.getWorkitemId());
    }
    catch (Exception e)
    {
      // The full stack trace goes to debug and only the message to error; main then returns
      // normally.
      log.debug(e.getMessage(), e);
      log.error(e.getMessage());
    }
	finally
	{
      // ctx is only set after the client is created, so an early failure leaves it null and
      // nothing is closed.
      if (ctx != null) try {ctx.close();}catch(Exception e) {}
	}
    
  }
}
