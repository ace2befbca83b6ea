// Stand-in for WebLogic's JNDI factory: ActiveMQ's JNDI context, which serves the JMS factory and
// queue that jndi.properties names, on an in-VM broker.
package weblogic.jndi;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

public class WLInitialContextFactory extends ActiveMQInitialContextFactory {
}
