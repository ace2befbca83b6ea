// Stand-in for the workflow engine's workitem bean: its property bag and attached remote item.
// getData hands out a copy; setData stores the copy's property bag.
package com.brarotro.workflow.remote;

import com.brarotro.scrittura.remote.ProductInstanceStore;
import com.brarotro.tools.remote.BeanSupport;

import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.ObjectNotFoundException;

public class WorkitemBean extends BeanSupport implements Workitem, WorkitemLocal {
    private final Integer id;
    private HashMap properties = new HashMap();
    private String remoteType;
    private Integer remoteId;

    WorkitemBean(Integer id) {
        this.id = id;
    }

    public Object getPrimaryKey() {
        return id;
    }

    public Integer getWorkitemId() {
        return id;
    }

    public WorkitemData getData() {
        WorkitemData data = new WorkitemData();
        data.setProperties(new HashMap(properties));
        data.workitemId = id;
        data.remoteType = remoteType;
        data.remoteId = remoteId;
        return data;
    }

    public void setData(WorkitemData data) {
        properties = new HashMap(data.getProperties());
    }

    public void attachRemoteHandle(String remoteType, Integer remoteId) {
        this.remoteType = remoteType;
        this.remoteId = remoteId;
    }

    public EJBLocalObject getRemoteItem() {
        try {
            return ProductInstanceStore.STORE.findByPrimaryKey(remoteId);
        } catch (ObjectNotFoundException e) {
            throw new EJBException("Workitem " + id + " has no remote item: " + e.getMessage());
        }
    }
}
