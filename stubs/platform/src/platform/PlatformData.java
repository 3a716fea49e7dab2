/*
 * Stand-in for the platform (CUI) server, written from the client's code
 * (client/NC.java, client/CRClient.java, client/ClientAssist.java, ...),
 * for tests and the start command. It is not the real platform.
 *
 * This file holds the data the server answers from, read from an XML data
 * file (see stubs/platform/platform.xml for the format):
 *
 *   <Platform>
 *     <Users>  <User Name Password EPID [Priority]/>*  </Users>
 *     <Domain Name Description>                        the root domain
 *       <PU PUID ModelType(ENC|WENC|CSU) Name ...>  <Res Type Idx Name .../>*  </PU>*
 *                                                      (SC and SG Res hold stored files: see StorageServer)
 *                                                      (a GPS Res has Longitude Latitude: where its vehicle starts)
 *       <Domain Name Description> ... </Domain>*       sub-domains, nested freely
 *     </Domain>
 *     <LogicGroups>
 *       <LogicGroup Index Name ...>
 *         <Node Index Name>  <Res PUID Idx [Type=IV]/>*  <Node .../>*  </Node>*
 *       </LogicGroup>*
 *     </LogicGroups>
 *   </Platform>
 */
package platform;

import static platform.PlatformServer.child;
import static platform.PlatformServer.children;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The users, domains, devices (PUs) and logic groups of the stand-in platform. */
final class PlatformData {

    static final class User {
        int index;              // 1-based position in the file; sent as UserIndex at login
        String name, password, epid;
        int priority;
    }

    /** One resource of a PU (IV, IA, OA, PTZ, SC, SG, GPS, ODL). */
    static final class Res {
        String type, idx, name, description, enable;
        Element xml;            // its element in the data file (StorageServer reads stored files from it)
    }

    /** One device (PU). Attribute values are kept as the strings sent to the client. */
    static final class PU {
        String puid, resIdx, name, description, modelType, modelName, manufactureID,
                hardwareVersion, softwareVersion, enable, online, immitted,
                longitude, latitude, remark;
        Domain domain;
        final List<Res> res = new ArrayList<>();

        Res find(String type, String idx) {
            for (Res r : res)
                if (r.type.equals(type) && r.idx.equals(idx))
                    return r;
            return null;
        }
    }

    /**
     * A domain. The root has road ""; a sub-domain's road is its name followed by
     * the parent's road, joined with '.' ("child.parent"), which is the order
     * DomainNode.initChildDomain splits it in.
     */
    static final class Domain {
        String name, description, road;
        Domain parent;
        final List<Domain> children = new ArrayList<>();
        final List<PU> pus = new ArrayList<>();
    }

    /** A resource placed in a logic group; parentIndex "0" means the group itself. */
    static final class GroupRes {
        String parentIndex, puid, type, idx, name, description, enable;
    }

    /** A node of a logic group; parentIndex "0" means the group itself. */
    static final class GroupNode {
        String index, name, parentIndex;
    }

    static final class LogicGroup {
        String index, name, lastRefreshTime, refreshInterval;
        final List<GroupNode> nodes = new ArrayList<>();   // parents before children
        final List<GroupRes> res = new ArrayList<>();
    }

    final List<User> users = new ArrayList<>();
    Domain root;
    final Map<String, Domain> domainsByRoad = new LinkedHashMap<>();   // root first
    final Map<String, PU> pusById = new LinkedHashMap<>();
    final List<LogicGroup> groups = new ArrayList<>();

    User user(String name) {
        for (User u : users)
            if (u.name.equals(name))
                return u;
        return null;
    }

    LogicGroup group(String index) {
        for (LogicGroup g : groups)
            if (g.index.equals(index))
                return g;
        return null;
    }

    // ---------------------------------------------------------------- loading

    /** A quiet DOM builder that refuses DOCTYPEs. */
    static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(null);
        return b;
    }

    static PlatformData load(File file) throws IOException {
        Document doc;
        try {
            doc = builder().parse(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
        }
        try {
            return new PlatformData(doc.getDocumentElement());
        } catch (IllegalArgumentException e) {
            throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
        }
    }

    private PlatformData(Element top) {
        if (!top.getTagName().equals("Platform"))
            throw new IllegalArgumentException("the top element must be <Platform>");

        for (Element u : children(child(top, "Users"), "User")) {
            User user = new User();
            user.index = users.size() + 1;
            user.name = need(u, "Name");
            user.password = need(u, "Password");
            user.epid = need(u, "EPID");
            user.priority = Integer.parseInt(attr(u, "Priority", "1"));
            if (user(user.name) != null)
                throw new IllegalArgumentException("user " + user.name + " twice");
            users.add(user);
        }

        Element rootEl = child(top, "Domain");
        if (rootEl == null)
            throw new IllegalArgumentException("no root <Domain>");
        root = readDomain(rootEl, null);

        for (Element g : children(child(top, "LogicGroups"), "LogicGroup")) {
            LogicGroup group = new LogicGroup();
            group.index = need(g, "Index");
            group.name = need(g, "Name");
            group.lastRefreshTime = attr(g, "LastRefreshTime", "0");
            group.refreshInterval = attr(g, "RefreshInterval", "0");
            if (group.index.equals("0") || group(group.index) != null)
                throw new IllegalArgumentException("bad or repeated logic group Index " + group.index);
            groups.add(group);
            readGroupLevel(group, g, "0");
        }
    }

    private Domain readDomain(Element e, Domain parent) {
        Domain d = new Domain();
        d.parent = parent;
        d.name = need(e, "Name");
        d.description = attr(e, "Description", d.name);
        if (parent == null)
            d.road = "";
        else if (d.name.isEmpty() || d.name.contains("."))
            throw new IllegalArgumentException("a sub-domain name must be non-empty and without '.': " + d.name);
        else
            d.road = parent.road.isEmpty() ? d.name : d.name + "." + parent.road;
        if (domainsByRoad.put(d.road, d) != null)
            throw new IllegalArgumentException("domain road " + d.road + " twice");

        for (Element p : children(e, "PU")) {
            PU pu = new PU();
            pu.domain = d;
            pu.puid = need(p, "PUID");
            pu.modelType = need(p, "ModelType");
            pu.name = need(p, "Name");
            pu.resIdx = attr(p, "ResIdx", "0");
            pu.description = attr(p, "Description", "");
            pu.modelName = attr(p, "ModelName", "");
            pu.manufactureID = attr(p, "ManufactureID", "");
            pu.hardwareVersion = attr(p, "HardwareVersion", "");
            pu.softwareVersion = attr(p, "SoftwareVersion", "");
            pu.enable = attr(p, "Enable", "1");
            pu.online = attr(p, "Online", "1");
            pu.immitted = attr(p, "Immitted", "1");
            pu.longitude = attr(p, "Longitude", null);
            pu.latitude = attr(p, "Latitude", null);
            pu.remark = attr(p, "Remark", null);
            for (Element r : children(p, "Res")) {
                Res res = new Res();
                res.type = need(r, "Type");
                res.idx = need(r, "Idx");
                res.name = attr(r, "Name", res.type + res.idx);
                res.description = attr(r, "Description", "");
                res.enable = attr(r, "Enable", "1");
                res.xml = r;
                if (pu.find(res.type, res.idx) != null)
                    throw new IllegalArgumentException(pu.puid + " has " + res.type + " " + res.idx + " twice");
                pu.res.add(res);
            }
            if (pusById.put(pu.puid, pu) != null)
                throw new IllegalArgumentException("PUID " + pu.puid + " twice");
            d.pus.add(pu);
        }
        for (Element s : children(e, "Domain"))
            d.children.add(readDomain(s, d));
        return d;
    }

    /** Reads the Res and Node children of a group or node whose index is parentIndex. */
    private void readGroupLevel(LogicGroup group, Element e, String parentIndex) {
        for (Element r : children(e, "Res")) {
            GroupRes gr = new GroupRes();
            gr.parentIndex = parentIndex;
            gr.puid = need(r, "PUID");
            gr.type = attr(r, "Type", "IV");
            gr.idx = need(r, "Idx");
            PU pu = pusById.get(gr.puid);
            Res res = pu == null ? null : pu.find(gr.type, gr.idx);
            if (res == null)
                throw new IllegalArgumentException("logic group " + group.index + " names a missing resource "
                        + gr.puid + " " + gr.type + " " + gr.idx);
            gr.name = attr(r, "Name", res.name);
            gr.description = attr(r, "Description", res.description);
            gr.enable = attr(r, "Enable", res.enable);
            group.res.add(gr);
        }
        for (Element n : children(e, "Node")) {
            GroupNode node = new GroupNode();
            node.index = need(n, "Index");
            node.name = need(n, "Name");
            node.parentIndex = parentIndex;
            if (node.index.equals("0"))
                throw new IllegalArgumentException("node Index 0 is the group itself");
            for (GroupNode other : group.nodes)
                if (other.index.equals(node.index))
                    throw new IllegalArgumentException("node Index " + node.index + " twice in group " + group.index);
            group.nodes.add(node);
            readGroupLevel(group, n, node.index);
        }
    }

    // ---------------------------------------------------------------- DOM helpers

    private static String need(Element e, String name) {
        if (!e.hasAttribute(name))
            throw new IllegalArgumentException("<" + e.getTagName() + "> needs " + name);
        return e.getAttribute(name);
    }

    private static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }
}
