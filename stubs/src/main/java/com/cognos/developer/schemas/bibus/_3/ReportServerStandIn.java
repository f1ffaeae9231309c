package com.cognos.developer.schemas.bibus._3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the report server (it can't be had here): a plain in-process server behind the SDK's
 * service locators, one for each endpoint URL. It keeps a content store of objects addressed by
 * search path ({@code /content}, {@code /adminFolder} and the namespace {@code CAMID(":")} with the
 * platform's four roles), logs on with the credentials XML, and answers query, add, update and move.
 * Export deployments write the objects they name to a zip archive in the deployment folder (system
 * property {@code reportserver.deployment}, else {@code <tmp>/reportserver-deployment}); import
 * deployments read such an archive back into the store. Report runs return output made from the
 * request (see {@link ReportOutput}). Objects go in and out as copies, as over the wire.
 */
final class ReportServerStandIn {
    static final String DEPLOYMENT_FOLDER_PROPERTY = "reportserver.deployment";

    /**
     * Each endpoint string gets its own store, held only in this JVM's memory, so objects added
     * through one URL are not seen through another and all of them are lost when the JVM exits;
     * the real server keeps its content store in a database that outlives client processes.
     */
    private static final Map<String, ReportServerStandIn> SERVERS = new HashMap<String, ReportServerStandIn>();
    private static final Pattern STEP = Pattern.compile("(//?)([A-Za-z_]\\w*)(?:\\[@name=(['\"])(.*?)\\3\\])?");
    private static final Pattern LAST_STEP = Pattern.compile("/([A-Za-z_]\\w*)\\[@name='([^']*)'\\]$");
    private static final String ZIP_EXTENSION = ".zip";
    private static final String RULES_ENTRY = "deployment.properties";
    private static final String[] PLATFORM_ROLES = { "infor.irplatform.administrator", "infor.irplatform.consumer",
        "infor.irplatform.businessauthor", "infor.irplatform.professionalauthor" };

    private final List<Entry> roots = new ArrayList<Entry>();
    private final Map<String, Conversation> conversations = new HashMap<String, Conversation>();
    private long lastId;

    private ReportServerStandIn() {
        roots.add(new Entry("/content", new Content()));
        roots.add(new Entry("/adminFolder", new AdminFolder()));
        Entry namespace = new Entry("CAMID(\":\")", new Namespace());
        roots.add(namespace);
        for (String role : PLATFORM_ROLES) {
            attach(namespace, role, new Role());
        }
    }

    static synchronized ReportServerStandIn forEndpoint(URL endpoint) {
        ReportServerStandIn server = SERVERS.get(endpoint.toString());
        if (server == null) {
            server = new ReportServerStandIn();
            SERVERS.put(endpoint.toString(), server);
        }
        return server;
    }

    /** Accepts credentials XML that names a user; anything else is refused. */
    void logon(String credentials) throws RemoteException {
        // Only a non-empty username element is looked for: the password and namespace in the
        // credentials are never checked, whereas the real server authenticates the user against
        // the namespace and refuses a wrong password.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(credentials)));
            Node user = document.getElementsByTagName("username").item(0);
            if (user != null && !user.getTextContent().trim().isEmpty()) {
                return;
            }
        } catch (Exception e) {
            throw fault("The credentials are not valid XML: " + e.getMessage());
        }
        throw fault("The credentials name no user.");
    }

    synchronized BaseClass[] query(String searchPath, PropEnum[] properties) throws RemoteException {
        List<BaseClass> result = new ArrayList<BaseClass>();
        for (Entry entry : find(searchPath)) {
            result.add(view(entry, properties));
        }
        return result.toArray(new BaseClass[result.size()]);
    }

    synchronized BaseClass[] add(String parentPath, BaseClass[] objects, UpdateActionEnum action, String locale)
            throws RemoteException {
        Entry parent = single(parentPath);
        List<BaseClass> result = new ArrayList<BaseClass>();
        for (BaseClass object : objects) {
            BaseClass stored = copy(object);
            String name = nameOf(stored, locale);
            Entry existing = parent.child(typeOf(stored), name);
            if (existing != null && UpdateActionEnum.update.equals(action)) {
                merge(existing, stored);
                result.add(view(existing, null));
                continue;
            }
            if (existing != null && !UpdateActionEnum.replace.equals(action)) {
                throw fault(String.format("'%s' already holds an object named '%s'.", parentPath, name));
            }
            parent.children.remove(existing);
            result.add(view(attach(parent, name, stored), null));
        }
        return result.toArray(new BaseClass[result.size()]);
    }

    synchronized BaseClass[] update(BaseClass[] objects) throws RemoteException {
        List<BaseClass> result = new ArrayList<BaseClass>();
        for (BaseClass object : objects) {
            Entry entry = locate(object);
            merge(entry, copy(object));
            result.add(view(entry, null));
        }
        return result.toArray(new BaseClass[result.size()]);
    }

    synchronized BaseClass[] move(BaseClass[] objects, String targetPath, UpdateActionEnum action)
            throws RemoteException {
        Entry target = single(targetPath);
        List<BaseClass> result = new ArrayList<BaseClass>();
        for (BaseClass object : objects) {
            Entry entry = locate(object);
            if (entry.parent == null || target.path().startsWith(entry.path())) {
                throw fault(String.format("'%s' can't be moved into '%s'.", entry.path(), targetPath));
            }
            Entry existing = target.child(entry.type, entry.name);
            if (existing != null && !UpdateActionEnum.replace.equals(action)) {
                throw fault(String.format("'%s' already holds an object named '%s'.", targetPath, entry.name));
            }
            target.children.remove(existing);
            entry.parent.children.remove(entry);
            entry.parent = target;
            target.children.add(entry);
            result.add(view(entry, null));
        }
        return result.toArray(new BaseClass[result.size()]);
    }

    /** The options an archive was exported with: its name and its import rules. */
    Option[] getDeploymentOptions(String archiveName) throws RemoteException {
        try {
            Properties rules = new Properties();
            rules.load(new ByteArrayInputStream(readArchive(archiveName).get(RULES_ENTRY)));
            List<DeploymentImportRule> importRules = new ArrayList<DeploymentImportRule>();
            for (int i = 0; rules.containsKey("rule." + i + ".archiveSearchPath"); i++) {
                DeploymentImportRule rule = new DeploymentImportRule();
                rule.setArchiveSearchPath(new SearchPathSingleObject(rules.getProperty("rule." + i + ".archiveSearchPath")));
                rule.setName(new MultilingualToken[] { new MultilingualToken(rules.getProperty("rule." + i + ".locale"),
                        rules.getProperty("rule." + i + ".name")) });
                rule.setParent(new SearchPathSingleObject(rules.getProperty("rule." + i + ".parent")));
                importRules.add(rule);
            }
            return new Option[] {
                new DeploymentOptionString(DeploymentOptionEnum.archive, archiveName),
                new DeploymentOptionImportRuleArray(DeploymentOptionEnum._import,
                        importRules.toArray(new DeploymentImportRule[importRules.size()])) };
        } catch (IOException e) {
            throw fault(String.format("Archive '%s' can't be read: %s", archiveName, e.getMessage()));
        }
    }

    /** Starts the export or import deployment at the search path; wait carries it out. */
    synchronized AsynchReply runDeployment(String searchPath, String locale) throws RemoteException {
        BaseClass deployment = single(searchPath).object;
        if (!(deployment instanceof ExportDeployment || deployment instanceof ImportDeployment)) {
            throw fault(String.format("'%s' is no deployment.", searchPath));
        }
        Conversation conversation = new Conversation(nextId());
        conversation.deployment = deployment;
        conversation.locale = locale;
        conversations.put(conversation.id, conversation);
        return reply(AsynchReplyStatusEnum.working, conversation, new AsynchDetail[0], "wait");
    }

    /** Starts a report run; the output is made from the request at once and handed out by getOutput. */
    synchronized AsynchReply runReport(String searchPath, ParameterValue[] parameters, Option[] options)
            throws RemoteException {
        Entry report = single(searchPath);
        if (!(report.object instanceof AuthoredReport)) {
            throw fault(String.format("'%s' is no report.", searchPath));
        }
        String format = null;
        String locale = null;
        for (Option option : options) {
            if (option instanceof RunOptionStringArray
                    && RunOptionEnum.outputFormat.equals(((RunOption) option).getName())) {
                format = ((RunOptionStringArray) option).getValue()[0];
            } else if (option instanceof RunOptionLanguageArray
                    && RunOptionEnum.outputLocale.equals(((RunOption) option).getName())) {
                locale = ((RunOptionLanguageArray) option).getValue()[0];
            }
        }
        Conversation conversation = new Conversation(nextId());
        try {
            conversation.output = ReportOutput.render(format, report.name, report.path(), locale, parameters);
        } catch (IOException e) {
            throw fault(String.format("Report '%s' can't be rendered as '%s': %s", searchPath, format, e.getMessage()));
        }
        conversations.put(conversation.id, conversation);
        return reply(AsynchReplyStatusEnum.working, conversation, new AsynchDetail[0], "wait");
    }

    /** wait: a report run becomes ready for getOutput; a deployment is carried out. */
    synchronized AsynchReply next(AsynchRequest request) throws RemoteException {
        // A single wait call finishes any run: a report becomes responseReady, and a deployment is
        // carried out within this call, so wait never answers working here; the real server can
        // answer working or stillWorking again until the run ends.
        Conversation conversation = conversation(request);
        if (conversation.output != null) {
            AsynchDetailReportStatus status = new AsynchDetailReportStatus();
            status.setStatus(AsynchDetailReportStatusEnum.responseReady);
            return reply(AsynchReplyStatusEnum.complete, conversation, new AsynchDetail[] { status }, "getOutput");
        }
        conversations.remove(conversation.id);
        try {
            if (conversation.deployment instanceof ExportDeployment) {
                export(((ExportDeployment) conversation.deployment).getOptions());
            } else {
                importArchive(((ImportDeployment) conversation.deployment).getDeploymentOptions(), conversation.locale);
            }
        } catch (IOException e) {
            throw fault("The deployment failed: " + e.getMessage());
        }
        AsynchDetailEventID event = new AsynchDetailEventID();
        event.setEventID(conversation.id);
        return reply(AsynchReplyStatusEnum.conversationComplete, conversation, new AsynchDetail[] { event });
    }

    synchronized AsynchReply output(AsynchRequest request) throws RemoteException {
        Conversation conversation = conversation(request);
        if (conversation.output == null) {
            throw fault("The request has no output.");
        }
        conversations.remove(conversation.id);
        AsynchDetailReportOutput output = new AsynchDetailReportOutput();
        output.setOutputPages(new String[] { conversation.output });
        return reply(AsynchReplyStatusEnum.complete, conversation, new AsynchDetail[] { output });
    }

    private void export(OptionArrayProp optionsProp) throws IOException, RemoteException {
        String archive = null;
        boolean overwrite = false;
        List<String> exportPaths = new ArrayList<String>();
        DeploymentImportRule[] rules = new DeploymentImportRule[0];
        for (Option option : optionsProp == null ? new Option[0] : optionsProp.getValue()) {
            DeploymentOption deploymentOption = (DeploymentOption) option;
            String name = deploymentOption.getName().getValue();
            if ("archive".equals(name)) {
                archive = ((DeploymentOptionString) option).getValue();
            } else if ("archiveOverwrite".equals(name)) {
                overwrite = ((DeploymentOptionBoolean) option).isValue();
            } else if ("export".equals(name)) {
                for (SearchPathSingleObject path : ((DeploymentOptionSearchPathSingleObjectArray) option).getValue()) {
                    exportPaths.add(path.get_value());
                }
            } else if ("import".equals(name)) {
                rules = ((DeploymentOptionImportRuleArray) option).getValue();
            }
        }
        File file = archiveFile(archive);
        if (file.exists() && !overwrite) {
            throw fault(String.format("Archive '%s' exists.", archive));
        }
        Properties ruleProperties = new Properties();
        for (int i = 0; i < rules.length; i++) {
            ruleProperties.setProperty("rule." + i + ".archiveSearchPath",
                    single(rules[i].getArchiveSearchPath().get_value()).path());
            ruleProperties.setProperty("rule." + i + ".name", rules[i].getName()[0].getValue());
            ruleProperties.setProperty("rule." + i + ".locale", rules[i].getName()[0].getLocale());
            ruleProperties.setProperty("rule." + i + ".parent", rules[i].getParent().get_value());
        }
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(RULES_ENTRY));
            ruleProperties.store(zip, archive);
            for (String path : exportPaths) {
                List<Entry> exported = new ArrayList<Entry>();
                for (Entry entry : find(path)) {
                    entry.collect(exported);
                }
                if (exported.isEmpty()) {
                    throw fault(String.format("Nothing to export at '%s'.", path));
                }
                for (Entry entry : exported) {
                    zip.putNextEntry(new ZipEntry(entry.path()));
                    AnyTypeProp specification = entry.object instanceof AuthoredReport
                            ? ((AuthoredReport) entry.object).getSpecification() : null;
                    if (specification != null && specification.getValue() != null) {
                        zip.write(specification.getValue().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    /** Each import rule puts the archived object and all below it under the rule's parent, by the rule's name. */
    private void importArchive(DeploymentOptionArrayProp optionsProp, String locale) throws IOException, RemoteException {
        String archive = null;
        DeploymentImportRule[] rules = new DeploymentImportRule[0];
        for (DeploymentOption option : optionsProp == null ? new DeploymentOption[0] : optionsProp.getValue()) {
            if ("archive".equals(option.getName().getValue())) {
                archive = ((DeploymentOptionString) option).getValue();
            } else if ("import".equals(option.getName().getValue())) {
                rules = ((DeploymentOptionImportRuleArray) option).getValue();
            }
        }
        Map<String, byte[]> content = readArchive(archive);
        for (DeploymentImportRule rule : rules) {
            String source = rule.getArchiveSearchPath().get_value();
            if (!content.containsKey(source)) {
                throw fault(String.format("Archive '%s' holds no '%s'.", archive, source));
            }
            Entry parent = single(rule.getParent().get_value());
            String name = rule.getName()[0].getValue();
            for (MultilingualToken token : rule.getName()) {
                if (token.getLocale() != null && token.getLocale().equalsIgnoreCase(locale)) {
                    name = token.getValue();
                }
            }
            Map<String, Entry> imported = new HashMap<String, Entry>();
            for (Map.Entry<String, byte[]> item : content.entrySet()) {
                String path = item.getKey();
                if (path.equals(source)) {
                    BaseClass object = newObject(lastStep(path).group(1));
                    parent.children.remove(parent.child(typeOf(object), name));
                    imported.put(path, attach(parent, name, withContent(object, item.getValue())));
                } else if (path.startsWith(source + "/")) {
                    Matcher step = lastStep(path);
                    Entry owner = imported.get(path.substring(0, step.start()));
                    if (owner != null) {
                        BaseClass object = withContent(newObject(step.group(1)), item.getValue());
                        imported.put(path, attach(owner, step.group(2), object));
                    }
                }
            }
        }
    }

    private Map<String, byte[]> readArchive(String archive) throws IOException {
        Map<String, byte[]> content = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archiveFile(archive)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int length = zip.read(buffer); length > 0; length = zip.read(buffer)) {
                    bytes.write(buffer, 0, length);
                }
                content.put(entry.getName(), bytes.toByteArray());
            }
        }
        return content;
    }

    private static File archiveFile(String archive) {
        String folder = System.getProperty(DEPLOYMENT_FOLDER_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "reportserver-deployment").getPath());
        return new File(folder, archive + ZIP_EXTENSION);
    }

    private static BaseClass withContent(BaseClass object, byte[] content) {
        if (object instanceof AuthoredReport && content.length > 0) {
            AnyTypeProp specification = new AnyTypeProp();
            specification.setValue(new String(content, StandardCharsets.UTF_8));
            ((AuthoredReport) object).setSpecification(specification);
        }
        return object;
    }

    /** The last step of a stored object's search path: group 1 its class, group 2 its name. */
    private static Matcher lastStep(String path) throws RemoteException {
        Matcher step = LAST_STEP.matcher(path);
        if (!step.find()) {
            throw fault(String.format("'%s' names no object.", path));
        }
        return step;
    }

    private static BaseClass newObject(String type) throws RemoteException {
        if ("folder".equals(type)) {
            return new Folder();
        } else if ("package".equals(type)) {
            return new _package();
        } else if ("report".equals(type)) {
            return new Report();
        } else if ("model".equals(type)) {
            return new Model();
        }
        throw fault(String.format("Objects of class '%s' can't be imported.", type));
    }

    /** The objects the search path names, in store order; none when it names nothing or can't be read. */
    private List<Entry> find(String searchPath) {
        List<Entry> current = new ArrayList<Entry>();
        String rest = null;
        for (Entry root : roots) {
            if (searchPath != null && searchPath.startsWith(root.name)) {
                current.add(root);
                rest = searchPath.substring(root.name.length());
            }
        }
        Matcher step = STEP.matcher(rest == null ? "" : rest);
        int position = 0;
        while (rest != null && position < rest.length()) {
            step.region(position, rest.length());
            if (!step.lookingAt()) {
                return new ArrayList<Entry>();
            }
            List<Entry> next = new ArrayList<Entry>();
            for (Entry entry : current) {
                List<Entry> candidates = new ArrayList<Entry>();
                if (step.group(1).length() == 2) {
                    entry.collect(candidates);
                    candidates.remove(entry);
                } else {
                    candidates.addAll(entry.children);
                }
                for (Entry candidate : candidates) {
                    if (candidate.type.equals(step.group(2))
                            && (step.group(4) == null || step.group(4).equals(candidate.name))) {
                        next.add(candidate);
                    }
                }
            }
            current = next;
            position = step.end();
        }
        return current;
    }

    private Entry single(String searchPath) throws RemoteException {
        List<Entry> found = find(searchPath);
        if (found.size() != 1) {
            throw fault(String.format("'%s' names %d objects, not one.", searchPath, found.size()));
        }
        return found.get(0);
    }

    /** The stored object an object handed in stands for: by search path, else by store ID. */
    private Entry locate(BaseClass object) throws RemoteException {
        if (object.getSearchPath() != null && object.getSearchPath().getValue() != null) {
            return single(object.getSearchPath().getValue());
        }
        if (object.getStoreID() != null && object.getStoreID().getValue() != null) {
            String storeId = object.getStoreID().getValue().get_value();
            for (Entry root : roots) {
                List<Entry> all = new ArrayList<Entry>();
                root.collect(all);
                for (Entry entry : all) {
                    if (entry.object.getStoreID() != null && storeId.equals(entry.object.getStoreID().getValue().get_value())) {
                        return entry;
                    }
                }
            }
        }
        throw fault("The object has no search path or store ID of a stored object.");
    }

    private Entry attach(Entry parent, String name, BaseClass object) {
        object.properties().remove("searchPath");
        object.setStoreID(new GuidProp());
        object.getStoreID().setValue(new Guid(nextId()));
        object.setDefaultName(new TokenProp());
        object.getDefaultName().setValue(name);
        Entry entry = new Entry(name, object);
        entry.type = typeOf(object);
        entry.parent = parent;
        parent.children.add(entry);
        return entry;
    }

    private static void merge(Entry entry, BaseClass changes) {
        for (Map.Entry<String, Object> property : changes.properties().entrySet()) {
            if (property.getValue() != null && !"searchPath".equals(property.getKey())
                    && !"storeID".equals(property.getKey()) && !"defaultName".equals(property.getKey())) {
                entry.object.properties().put(property.getKey(), property.getValue());
            }
        }
    }

    /** A copy of the stored object with its search path, holding only the properties asked for. */
    private static BaseClass view(Entry entry, PropEnum[] properties) throws RemoteException {
        BaseClass view = copy(entry.object);
        StringProp searchPath = new StringProp();
        searchPath.setValue(entry.path());
        view.setSearchPath(searchPath);
        if (properties != null && properties.length > 0) {
            Map<String, Object> all = new HashMap<String, Object>(view.properties());
            view.properties().clear();
            for (PropEnum property : properties) {
                Object value = all.get(property.getValue());
                try {
                    view.properties().put(property.getValue(),
                            value != null ? value : property.getPropertyType().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw fault(e.getMessage());
                }
            }
        }
        return view;
    }

    /** The name the object is stored by: its name in the session's content locale, else its default name, else its first name. */
    private static String nameOf(BaseClass object, String locale) throws RemoteException {
        MultilingualToken[] names = object.getName() == null ? null : object.getName().getValue();
        if (names != null) {
            for (MultilingualToken token : names) {
                if (token.getLocale() != null && token.getLocale().equalsIgnoreCase(locale)) {
                    return token.getValue();
                }
            }
        }
        if (object.getDefaultName() != null && object.getDefaultName().getValue() != null) {
            return object.getDefaultName().getValue();
        }
        if (names != null && names.length > 0) {
            return names[0].getValue();
        }
        throw fault("The object has no name.");
    }

    private static String typeOf(BaseClass object) {
        String name = object.getClass().getSimpleName().replace("_", "");
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T copy(T object) throws RemoteException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw fault("The object can't be sent: " + e.getMessage());
        }
    }

    private Conversation conversation(AsynchRequest request) throws RemoteException {
        Conversation conversation = request == null ? null : conversations.get(request.getConversationContext());
        if (conversation == null) {
            throw fault("The request is unknown or has ended.");
        }
        return conversation;
    }

    private static AsynchReply reply(AsynchReplyStatusEnum status, Conversation conversation, AsynchDetail[] details,
            String... secondaryRequests) {
        AsynchReply reply = new AsynchReply();
        reply.setStatus(status);
        reply.setPrimaryRequest(new AsynchRequest(conversation.id));
        reply.setDetails(details);
        AsynchSecondaryRequest[] secondary = new AsynchSecondaryRequest[secondaryRequests.length];
        for (int i = 0; i < secondaryRequests.length; i++) {
            secondary[i] = new AsynchSecondaryRequest(secondaryRequests[i]);
        }
        reply.setSecondaryRequests(secondary);
        return reply;
    }

    private synchronized String nextId() {
        return String.format("i%016X", ++lastId);
    }

    private static RemoteException fault(String message) {
        return new RemoteException(message);
    }

    /** One object of the store and the objects below it. */
    private static final class Entry {
        private String type;
        private final String name;
        private final BaseClass object;
        private Entry parent;
        private final List<Entry> children = new ArrayList<Entry>();

        /** A root: its name is its search path. */
        Entry(String name, BaseClass object) {
            this.name = name;
            this.object = object;
        }

        String path() {
            return parent == null ? name : parent.path() + "/" + type + "[@name='" + name + "']";
        }

        Entry child(String childType, String childName) {
            for (Entry child : children) {
                if (child.type.equals(childType) && child.name.equals(childName)) {
                    return child;
                }
            }
            return null;
        }

        /** This entry and all below it, each before its children. */
        void collect(List<Entry> into) {
            into.add(this);
            for (Entry child : children) {
                child.collect(into);
            }
        }
    }

    /** A run that wait and getOutput continue. */
    private static final class Conversation {
        private final String id;
        private BaseClass deployment;
        private String locale;
        private String output;

        Conversation(String id) {
            this.id = id;
        }
    }
}
