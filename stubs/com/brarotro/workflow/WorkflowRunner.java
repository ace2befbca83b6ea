// The example that plays the workflow engine, which is not here: it runs a scenario file in one
// JVM through the stand-in server. It stores documents and product instances, creates the
// workitem, runs each tool as the engine would (getInstance, then runTool or runTool2), notifies
// the auditor, keeps a receiver open on scrittura_tickets and prints what the tools did.
//
//   document NAME FILE            store FILE as a document titled NAME under the root folder
//   drop FILE                     copy FILE into inbound-config.xml's inbound-images-folder
//   instance NAME TYPE Var=Value  create a product instance (folder titled by its CommonReferenceID)
//   workitem INSTANCE key=value   create the workitem, attach the instance, fill its property bag
//   auditor CLASS                 the auditor notified of each arrival and state change
//   run CLASS param=value         runTool(activity item, params) and print the result
//   run2 CLASS param=value        runTool2(activity item's Handle, params) and print the result
//   show                          print the property bag, instances, documents, audit entries and tickets
//
// Lines starting with # are comments. A value in double quotes may hold blanks, @name stands for
// the id given to name, and [a,b,c] for an Object[] of strings. FILE is relative to the scenario.
package com.brarotro.workflow;

import com.brarotro.docmgr.remote.ResourceBean;
import com.brarotro.docmgr.remote.ResourceStore;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceStore;
import com.brarotro.tools.remote.AuditData;
import com.brarotro.tools.remote.AuditTool;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.ActivityItemPK;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowAuditor;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowClient;
import com.brarotro.workflow.remote.WorkflowClientFactory;
import com.brarotro.workflow.remote.Workitem;
import com.brarotro.workflow.remote.WorkitemData;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.Handle;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class WorkflowRunner implements AutoCloseable {
    private final Path base;
    private final Map<String, Integer> ids = new HashMap<>();
    private final List<String> instances = new ArrayList<>();
    private final WorkflowClient client = new WorkflowClientFactory().getClientHome().create();
    private WorkflowAuditor auditor;
    private Workitem workitem;
    private ActivityItem activityItem;
    private final QueueConnection connection;
    private final MessageConsumer receiver;
    private final List<String> tickets = new ArrayList<>();

    public WorkflowRunner(Path base) throws Exception {
        this.base = base;
        InitialContext jndi = new InitialContext();
        connection = ((QueueConnectionFactory) jndi.lookup("ScritturaQueueFactory")).createQueueConnection();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        receiver = session.createReceiver((Queue) jndi.lookup("scrittura_tickets"));
        connection.start();
        jndi.close();
    }

    public static void main(String[] args) throws Exception {
        Path scenario = Paths.get(args[0]).toAbsolutePath();
        try (WorkflowRunner runner = new WorkflowRunner(scenario.getParent())) {
            for (String line : Files.readAllLines(scenario)) {
                runner.exec(line);
            }
        }
    }

    /** Runs one scenario line; returns what a run or run2 line's tool returned or threw. */
    public Object exec(String line) throws Exception {
        List<String> fields = fields(line);
        if (fields.isEmpty() || fields.get(0).startsWith("#")) {
            return null;
        }
        System.out.println("> " + line.trim());
        switch (fields.get(0)) {
            case "document":
                ids.put(fields.get(1), storeDocument(fields.get(1), base.resolve(fields.get(2))));
                return null;
            case "drop":
                Path file = base.resolve(fields.get(1));
                Path folder = Paths.get(com.quarodex.inbound.InboundConfig.getInstance().getInboundFolder());
                Files.copy(file, folder.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                return null;
            case "instance":
                ids.put(fields.get(1), ProductInstanceStore.STORE.create(fields.get(2), values(fields, 3)).getProdinstId());
                instances.add(fields.get(1));
                return null;
            case "workitem":
                Handle handle = client.createWorkitem("Inbound", "Start", null, null, null, 5);
                workitem = (Workitem) PortableRemoteObject.narrow(handle.getEJBObject(), Workitem.class);
                workitem.attachRemoteHandle("prodinst", id(fields.get(1)));
                WorkitemData data = workitem.getData();
                data.getProperties().putAll(values(fields, 2));
                workitem.setData(data);
                activityItem = client.getActivityItem(new ActivityItemPK("Start", workitem.getWorkitemId(), "Inbound", "Inbound"));
                return null;
            case "auditor":
                auditor = (WorkflowAuditor) Class.forName(fields.get(1)).getMethod("getInstance").invoke(null);
                return null;
            case "run":
            case "run2":
                return run(fields.get(0).equals("run2"), fields.get(1), values(fields, 2));
            case "show":
                show();
                return null;
            default:
                throw new IllegalArgumentException("Unknown scenario line: " + line);
        }
    }

    private Integer storeDocument(String title, Path file) throws Exception {
        ResourceBean document = ResourceStore.STORE.createDocument(0, title);
        FileData data = new FileData();
        data.data = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        data.extension = name.substring(name.lastIndexOf('.') + 1);
        document.putFile(data);
        document.unlockCurrentVersion();
        return document.getId();
    }

    private Object run(boolean handle, String className, Map<String, Object> params) throws Exception {
        Object tool = Class.forName(className).getMethod("getInstance").invoke(null);
        String activity = tool.getClass().getSimpleName();
        String workitemId = String.valueOf(workitem.getWorkitemId());
        activityItem.changeState(activity, 5);
        if (auditor != null) {
            auditor.stateArrivalNotification(workitem.getHandle(), activityItem.getWorkflowProcessId(), activity, activity, workitemId);
        }
        Object result;
        try {
            result = handle ? tool.getClass().getMethod("runTool2", Handle.class, Map.class).invoke(tool, activityItem.getHandle(), params)
                    : ((WorkflowClassTool) tool).runTool((ActivityItemLocal) activityItem, params);
        } catch (InvocationTargetException e) {
            result = e.getCause();
        } catch (AuditRollbackException | RuntimeException e) {
            result = e;
        }
        System.out.println(activity + " returned " + result);
        if (auditor != null) {
            String state = Boolean.TRUE.equals(result) ? "Completed" : result instanceof Boolean ? "Failed" : "RolledBack";
            auditor.stateChangeNotification(activityItem.getHandle(), state, workitemId);
        }
        return result;
    }

    public Integer id(String name) {
        Integer id = ids.get(name);
        if (id == null) {
            throw new IllegalArgumentException("No document or instance named " + name);
        }
        return id;
    }

    public Workitem workitem() {
        return workitem;
    }

    /** The ticket messages received so far. */
    public List<String> tickets() throws Exception {
        Message message;
        while ((message = receiver.receive(500)) != null) {
            tickets.add(((TextMessage) message).getText());
        }
        return tickets;
    }

    private void show() throws Exception {
        System.out.println("== property bag of workitem " + workitem.getWorkitemId() + ", attached to "
                + workitem.getData().getRemoteType() + " " + workitem.getData().getRemoteId());
        new TreeMap<Object, Object>(workitem.getData().getProperties()).forEach((key, value) -> System.out.println("  " + key + " = " + text(value)));
        System.out.println("== product instances");
        for (String name : instances) {
            try {
                ProductInstanceLocal instance = ProductInstanceStore.STORE.findByPrimaryKey(id(name));
                System.out.println("  " + name + ": " + instance.getProductType() + " #" + id(name) + ", folder #"
                        + instance.getDocmgrFolder() + ", default document #" + instance.getDocmgrDoc());
                for (Object key : new TreeMap<Object, Object>(instance.getValueStringMap()).keySet()) {
                    System.out.println("    " + key + " = " + text(instance.getValue((String) key)));
                }
            } catch (Exception e) {
                System.out.println("  " + name + ": removed");
            }
        }
        System.out.println("== documents");
        showResource(ResourceStore.STORE.findByPrimaryKey(0), "  ");
        System.out.println("== audit entries");
        for (AuditData entry : AuditTool.getHome().getEntries()) {
            System.out.println("  " + entry);
        }
        System.out.println("== tickets");
        for (String ticket : tickets()) {
            System.out.println("  " + ticket.trim().replace("\n", "\n  "));
            System.out.println("  --");
        }
    }

    private void showResource(ResourceBean resource, String indent) throws Exception {
        String line = indent + "#" + resource.getId() + " (in #" + resource.getParentId() + ") \"" + resource.getIndex(0) + "\"";
        if (resource.getCurrentVersion() > 0) {
            FileData file = resource.getFileVersion(resource.getCurrentVersion(), false);
            byte[] fullText = resource.getFullText();
            line += " v" + resource.getCurrentVersion() + " " + file.extension + " " + file.data.length + " bytes, full text "
                    + (fullText == null ? "none" : fullText.length + " bytes");
        }
        System.out.println(line);
        for (Object child : resource.getChildrenLocal()) {
            showResource((ResourceBean) child, indent + "  ");
        }
    }

    private static String text(Object value) {
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value).replace("\n", "\\n");
    }

    private Map<String, Object> values(List<String> fields, int from) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : fields.subList(from, fields.size())) {
            String value = field.substring(field.indexOf('=') + 1);
            if (value.startsWith("@")) {
                values.put(field.substring(0, field.indexOf('=')), id(value.substring(1)));
            } else if (value.startsWith("[") && value.endsWith("]")) {
                values.put(field.substring(0, field.indexOf('=')), value.substring(1, value.length() - 1).split(",", -1));
            } else {
                values.put(field.substring(0, field.indexOf('=')), value);
            }
        }
        return values;
    }

    /** Splits on blanks; double quotes keep blanks inside a field and are dropped. */
    private static List<String> fields(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                field = field == null ? new StringBuilder() : field;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (field != null) {
                    fields.add(field.toString());
                }
                field = null;
            } else {
                field = (field == null ? new StringBuilder() : field).append(c);
            }
        }
        if (field != null) {
            fields.add(field.toString());
        }
        return fields;
    }

    public void close() throws Exception {
        connection.close();
    }
}
