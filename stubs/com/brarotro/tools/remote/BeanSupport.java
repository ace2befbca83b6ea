// Stand-in for the application server's EJB container: one object serves as the remote and the
// local view of a bean, and its Handle hands back the object itself.
package com.brarotro.tools.remote;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class BeanSupport implements EJBObject, EJBLocalObject {
    public abstract Object getPrimaryKey();

    public void remove() throws RemoveException {
        throw new RemoveException(getClass().getSimpleName() + " cannot be removed");
    }

    public Handle getHandle() {
        return () -> this;
    }

    public boolean isIdentical(EJBObject other) {
        return other == this;
    }

    public boolean isIdentical(EJBLocalObject other) {
        return other == this;
    }

    public EJBHome getEJBHome() {
        throw new EJBException("the stand-in server has no EJB homes");
    }

    public EJBLocalHome getEJBLocalHome() {
        throw new EJBException("the stand-in server has no EJB homes");
    }
}
