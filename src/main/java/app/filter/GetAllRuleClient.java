/*
 * Exchanges filter settings with a service as XML: buildDocument turns a request object into a
 * parameters document, readSettingsResponse fills a SettingsResult from the reply, and
 * readErrorResponse pulls an interval out of an error reply. The mode field is fixed by the
 * constructor and selects one of two exchange shapes. Mode 0 covers app, URL and schedule filters
 * in one go, using a RuleRequest and the three-slot settings.requests array. Mode 1 covers the
 * single target named by settingsType, using a ServiceNameRequest and settings.request. Both
 * response parsers read the hash elements first, because the flags those set decide whether the
 * later list sections are read at all.
 */
package app.filter;

import android.net.Uri;
import android.util.Log;

import base.Request;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclass of SettingsFetcher that supplies the three hooks it overrides. An instance keeps one
 * mode for its whole lifetime, so a single object never mixes the combined and single-target
 * formats.
 */
public final class GetAllRuleClient extends SettingsFetcher {

    // 0: all filter types in one request, 1: only the type given by settingsType
    public final int mode;

    /**
     * Combined mode: passes RequestTarget.BOTH to the superclass and sets mode 0. In this mode
     * buildDocument expects a RuleRequest and the response parser writes into
     * settings.requests[0..2].
     */
    public GetAllRuleClient(String rootUrl) {
        super(rootUrl, RequestTarget.BOTH);
        mode = 0;
    }

    /**
     * Single-target mode: settingsType names the one filter type handled. Mode 1 makes
     * buildDocument expect a ServiceNameRequest, and the response parser writes into
     * settings.request, cast to the class that matches settingsType.
     */
    public GetAllRuleClient(String rootUrl, RequestTarget settingsType) {
        super(rootUrl, settingsType);
        mode = 1;
    }

    /**
     * Builds the XML body for a request. The request must be a RuleRequest in mode 0 and a
     * ServiceNameRequest in any other mode; otherwise the cast throws ClassCastException, which is
     * not caught here. Returns null when no DocumentBuilder can be created.
     */
    @Override
    protected final Document buildDocument(Request request) {
        // Any mode other than 0 takes the default branch; the constructors only ever set 0 or 1.
        switch (mode) {
            case 0: {
                RuleRequest r = (RuleRequest) request;
                Document result = null;
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    final DocumentBuilder builder = factory.newDocumentBuilder();

                    result = builder.newDocument();
                    // Layout: a parameters root holds the three hash elements, followed by one
                    // parameter element that holds the device and account fields in the order they
                    // are appended below.
                    Node root = result.createElement("parameters");
                    result.appendChild(root);

                    Node node;
                    // parseFilters looks up elements with these same three names (hash_app,
                    // hash_url, hash_sch) in the reply.
                    node = result.createElement("hash_app");
                    root.appendChild(node);
                    node.appendChild(result.createTextNode(r.appHash));
                    node = result.createElement("hash_url");
                    root.appendChild(node);
                    node.appendChild(result.createTextNode(r.urlHash));
                    node = result.createElement("hash_sch");
                    root.appendChild(node);
                    node.appendChild(result.createTextNode(r.scheduleHash));

                    // Every remaining field goes under this one parameter element rather than
                    // directly under the root.
                    Node parameter = result.createElement("parameter");
                    root.appendChild(parameter);
                    node = result.createElement("affiliate_key");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.affiliateKey));
                    node = result.createElement("model");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.model));
                    node = result.createElement("carrier");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.carrier));
                    node = result.createElement("manufacturer");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.manufacturer));
                    node = result.createElement("phonenumber");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.phoneNumber));

                    // reg_id is the only element in this document that carries an attribute, a
                    // fixed type of "2".
                    Element reg_id = result.createElement("reg_id");
                    reg_id.setAttribute("type", "2");
                    parameter.appendChild(reg_id);
                    reg_id.appendChild(result.createTextNode(r.regId));

                    // preset is left out entirely when it is null or empty, instead of being sent
                    // as an empty element.
                    if (r.preset != null
                            && !"".equals(r.preset)) {
                        node = result.createElement("preset");
                        parameter.appendChild(node);
                        node.appendChild(result.createTextNode(r.preset));
                    }

                    node = result.createElement("membership");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.membership));

                    node = result.createElement("version");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.version));

                    // cannotshrink is sent only when the value is exactly "1". Any other value,
                    // including null, leaves the element out, so whenever the element is present
                    // its text is "1".
                    if ("1".equals(r.cannotShrink)) {
                        node = result.createElement("cannotshrink");
                        parameter.appendChild(node);
                        node.appendChild(result.createTextNode(r.cannotShrink));
                    }

                    // The apps element is written even when r.apps is empty, which produces an
                    // empty apps element. Each map entry becomes one app element: the key is its
                    // text and the value is its name attribute. For example, key "pkg.a" with
                    // value "Alpha" gives an app element with name="Alpha" and text pkg.a. Entries
                    // appear in the map's iteration order.
                    node = result.createElement("apps");
                    parameter.appendChild(node);
                    for (Map.Entry<String, String> entry : r.apps.entrySet()) {
                        Element appNode = result.createElement("app");
                        appNode.setAttribute("name", entry.getValue());
                        node.appendChild(appNode);
                        appNode.appendChild(result.createTextNode(entry.getKey()));
                    }

                } catch (final ParserConfigurationException e) {
                    // A configuration failure is logged and null is returned instead of a partial
                    // document.
                    Log.w("NS_Filter", e.toString());
                    result = null;
                }
                return result;
            }
            // Mode 1 sends only three values: the hash for settingsType, the affiliate key and the
            // version.
            default: {
                ServiceNameRequest r = (ServiceNameRequest) request;
                Document result = null;
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    final DocumentBuilder builder = factory.newDocumentBuilder();

                    Node node;

                    result = builder.newDocument();
                    Node root = result.createElement("parameters");
                    result.appendChild(root);

                    // The element name comes from settingsType.toString(). parseTypedFilters
                    // builds the same name when it reads the reply for the same target, so the two
                    // stay matched.
                    node = result.createElement("hash_" + settingsType.toString());
                    root.appendChild(node);
                    node.appendChild(result.createTextNode(r.hash));

                    Node parameter = result.createElement("parameter");
                    root.appendChild(parameter);

                    node = result.createElement("affiliate_key");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.affiliateKey));

                    node = result.createElement("version");
                    parameter.appendChild(node);
                    node.appendChild(result.createTextNode(r.version));
                } catch (final ParserConfigurationException e) {
                    Log.w("NS_Filter", e.toString());
                    result = null;
                }
                return result;
            }
        }
    }

    /**
     * Parses a combined reply into settings.requests, which must hold a FilterPreset at index 0, a
     * FilterConfig at index 1 and a ScheduleSettings at index 2. It logs and returns false on a
     * parse or I/O error, a wrong root name, a missing parameter or preset element, or non-numeric
     * safe_search text. Fields written before such a failure stay written. Missing optional
     * sections still give true.
     */
    private boolean parseFilters(final InputStream is, SettingsResult settings) {
        Document document;
        Element root;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Makes the parser reject any document that contains a DOCTYPE declaration. A parser
            // that does not support this feature throws here, and parsing then continues without
            // it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // Parser does not support the feature
        }
        try {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // Malformed XML surfaces as SAXException and is handled by the catch at the end of the
            // method.
            document = builder.parse(is);
            root = document.getDocumentElement();

            // Only the root's name is checked. Every lookup below uses getElementsByTagName, which
            // matches descendants at any depth, not just direct children.
            if (!"parameters".equals(root.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
                return false;
            }

            NodeList elements;
            Node child;
            NodeList grandChildren;

            // Each hash lookup uses the first matching element and that element's first text
            // child. The text becomes the section's label, address or profile name, and finding it
            // switches the section on. An element with no children, or with only a CDATA child,
            // leaves the section untouched, because a CDATA node is not of type TEXT_NODE.
            elements = root.getElementsByTagName("hash_app");
            if (elements.getLength() != 0) {
                grandChildren = elements.item(0).getChildNodes();
                for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                    child = grandChildren.item(grandIndex);
                    // The value is stored as it appears, without trimming, so any whitespace
                    // inside the element is kept.
                    if (Node.TEXT_NODE == child.getNodeType()) {
                        ((FilterPreset) settings.requests[0]).label = child.getNodeValue();
                        ((FilterPreset) settings.requests[0]).enabled = true;
                        break;
                    }
                }
            }

            elements = root.getElementsByTagName("hash_url");
            if (elements.getLength() != 0) {
                grandChildren = elements.item(0).getChildNodes();
                for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                    child = grandChildren.item(grandIndex);
                    if (Node.TEXT_NODE == child.getNodeType()) {
                        ((FilterConfig) settings.requests[1]).address = child.getNodeValue();
                        ((FilterConfig) settings.requests[1]).active = true;
                        break;
                    }
                }
            }

            // Setting the schedule's enabled flag here is what later allows the schedule blocks to
            // be read.
            elements = root.getElementsByTagName("hash_sch");
            if (elements.getLength() != 0) {
                grandChildren = elements.item(0).getChildNodes();
                for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                    child = grandChildren.item(grandIndex);
                    if (Node.TEXT_NODE == child.getNodeType()) {
                        ((ScheduleSettings) settings.requests[2]).profileName = child.getNodeValue();
                        ((ScheduleSettings) settings.requests[2]).enabled = true;
                        break;
                    }
                }
            }

            // A parameter element must exist, but the lookups below still search the whole
            // document. A preset outside parameter is therefore also accepted.
            elements = root.getElementsByTagName("parameter");
            if (elements.getLength() != 0) {
                // preset is required in this mode. Without it the method returns false, after the
                // hash sections have already been written.
                elements = root.getElementsByTagName("preset");
                if (elements.getLength() != 0) {
                    grandChildren = elements.item(0).getChildNodes();
                    for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                        child = grandChildren.item(grandIndex);
                        // The preset text feeds both the app preset's name and the URL config's
                        // preset, each prefixed with "Automatic/". For example, text Kids gives
                        // "Automatic/Kids".
                        if (Node.TEXT_NODE == child.getNodeType()) {
                            ((FilterPreset) settings.requests[0]).name =
                                    "Automatic/" + child.getNodeValue();
                            ((FilterConfig) settings.requests[1]).preset = "Automatic/" + child.getNodeValue();
                            break;
                        }
                    }
                    // chkapp is read from the first preset element's attributes whether or not
                    // that element had a text child. A non-numeric value leaves the existing mode
                    // unchanged.
                    NamedNodeMap attrs = elements.item(0).getAttributes();
                    if (attrs != null && attrs.getNamedItem("chkapp") != null) {
                        String chkapp = attrs.getNamedItem("chkapp").getNodeValue();
                        try {
                            ((FilterPreset) settings.requests[0]).mode = Integer.parseInt(chkapp);
                        } catch (NumberFormatException nfe) {
                            // Don't overwrite
                        }
                    }
                } else {
                    Log.w("NS_Filter", "Invalid response: no element 'preset'.");
                    return false;
                }

                // Safe search mode
                elements = root.getElementsByTagName("safe_search");
                // safe_search sets the URL config's mode and also switches the URL section on, so
                // the url lists below are read even when no hash_url arrived. Its parseInt has no
                // local guard, so non-numeric text makes the whole parse return false through the
                // outer catch.
                if (elements.getLength() != 0) {
                    grandChildren = elements.item(0).getChildNodes();
                    for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                        child = grandChildren.item(grandIndex);
                        if (Node.TEXT_NODE == child.getNodeType()) {
                            ((FilterConfig) settings.requests[1]).mode =
                                    Integer.parseInt(child.getNodeValue());
                            ((FilterConfig) settings.requests[1]).active = true;
                            break;
                        }
                    }
                }

                // Each csux element may hold host and password elements, searched at any depth.
                // Every text found overwrites the previous value, so when there are several host
                // elements across all csux elements, the text of the last one wins.
                elements = root.getElementsByTagName("csux");
                NodeList grandGrandChildren;
                for (int index = 0; index < elements.getLength(); index++) {
                    grandChildren = ((Element) elements.item(index)).getElementsByTagName("host");
                    for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                        grandGrandChildren = grandChildren.item(grandIndex).getChildNodes();
                        for (int ggIndex = 0; ggIndex < grandGrandChildren.getLength(); ggIndex++) {
                            child = grandGrandChildren.item(ggIndex);
                            if (Node.TEXT_NODE == child.getNodeType()) {
                                ((FilterConfig) settings.requests[1]).host = child.getNodeValue();
                                break;
                            }
                        }
                    }

                    grandChildren = ((Element) elements.item(index)).getElementsByTagName("password");
                    for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                        grandGrandChildren = grandChildren.item(grandIndex).getChildNodes();
                        for (int ggIndex = 0; ggIndex < grandGrandChildren.getLength(); ggIndex++) {
                            child = grandGrandChildren.item(ggIndex);
                            if (Node.TEXT_NODE == child.getNodeType()) {
                                ((FilterConfig) settings.requests[1]).password = child.getNodeValue();
                                break;
                            }
                        }
                    }
                }

                // App lists are read only when the preset is enabled, which the hash_app step
                // above can set. The hash sections must therefore be parsed before this point.
                if (((FilterPreset) settings.requests[0]).enabled) {
                    elements = root.getElementsByTagName("apps");
                    for (int index = 0; index < elements.getLength(); index++) {
                        grandChildren = ((Element) elements.item(index)).getElementsByTagName("allow");
                        for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                            // The white attribute picks the target list. A missing attribute keeps
                            // the default of 0. A non-numeric value prints a stack trace and also
                            // keeps 0.
                            NamedNodeMap attrs = grandChildren.item(grandIndex).getAttributes();
                            Integer white = 0;
                            if (attrs != null) {
                                Node atr = attrs.getNamedItem("white");
                                if (atr != null) {
                                    try {
                                        white = Integer.parseInt(atr.getNodeValue());
                                    } catch (NumberFormatException nfe) {
                                        nfe.printStackTrace();
                                    }
                                }
                            }
                            grandGrandChildren = grandChildren.item(grandIndex).getChildNodes();
                            for (int ggIndex = 0; ggIndex < grandGrandChildren.getLength(); ggIndex++) {
                                child = grandGrandChildren.item(ggIndex);
                                if (Node.TEXT_NODE == child.getNodeType()) {
                                    // For example, white="1" adds the text to urls, white="0" or
                                    // no attribute adds it to apps, and white="2" reaches the else
                                    // branch and adds nothing. Both add branches end in break, so
                                    // only the first text child of each allow element is used.
                                    if (1 == white) {
                                        ((FilterPreset) settings.requests[0]).urls.add(child.getNodeValue());
                                    } else if (0 == white) {
                                        ((FilterPreset) settings.requests[0]).apps.add(child.getNodeValue());
                                    } else {
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // URL lists are read when the URL config is active, which either hash_url or
                // safe_search above can set. Text under allow becomes exceptions and text under
                // block becomes restrains, each converted with Uri.parse.
                if (((FilterConfig) settings.requests[1]).active) {
                    elements = root.getElementsByTagName("urls");
                    for (int index = 0; index < elements.getLength(); index++) {
                        grandChildren = ((Element) elements.item(index)).getElementsByTagName("allow");
                        for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                            grandGrandChildren = grandChildren.item(grandIndex).getChildNodes();
                            for (int ggIndex = 0; ggIndex < grandGrandChildren.getLength(); ggIndex++) {
                                child = grandGrandChildren.item(ggIndex);
                                if (Node.TEXT_NODE == child.getNodeType()) {
                                    ((FilterConfig) settings.requests[1]).exceptions.add(
                                            Uri.parse(child.getNodeValue()));
                                    break;
                                }
                            }
                        }
                        grandChildren = ((Element) elements.item(index)).getElementsByTagName("block");
                        for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                            grandGrandChildren = grandChildren.item(grandIndex).getChildNodes();
                            for (int ggIndex = 0; ggIndex < grandGrandChildren.getLength(); ggIndex++) {
                                child = grandGrandChildren.item(ggIndex);
                                if (Node.TEXT_NODE == child.getNodeType()) {
                                    ((FilterConfig) settings.requests[1]).restrains.add(
                                            Uri.parse(child.getNodeValue()));
                                    break;
                                }
                            }
                        }
                    }
                }

                // Schedules are read only when the schedule is enabled, which the hash_sch step
                // above can set. Each browser element may hold several block elements, and each
                // block is keyed by its week attribute.
                if (((ScheduleSettings) settings.requests[2]).enabled) {
                    elements = root.getElementsByTagName("schedule");
                    for (int index = 0; index < elements.getLength(); index++) {
                        grandChildren = ((Element) elements.item(index)).getElementsByTagName("browser");
                        for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                            NodeList greatGrandChildren = ((Element) grandChildren.item(grandIndex)).
                                    getElementsByTagName("block");
                            for (int ggIndex = 0; ggIndex < greatGrandChildren.getLength(); ggIndex++) {
                                grandGrandChildren = greatGrandChildren.item(ggIndex).getChildNodes();
                                NamedNodeMap attrs = greatGrandChildren.item(ggIndex).getAttributes();
                                // week defaults to 0 when the attribute is missing or not numeric,
                                // so all such blocks are stored under key 0.
                                Integer week = 0;
                                if (attrs != null && attrs.getNamedItem("week") != null) {
                                    String weekValue = attrs.getNamedItem("week").getNodeValue();
                                    try {
                                        week = Integer.parseInt(weekValue);
                                    } catch (NumberFormatException nfe) {
                                        // Do nothing!
                                    }
                                }
                                for (int gggIndex = 0; gggIndex < grandGrandChildren.getLength(); gggIndex++) {
                                    child = grandGrandChildren.item(gggIndex);
                                    if (Node.TEXT_NODE == child.getNodeType()) {
                                        // The first text child is split on commas and each piece
                                        // is parsed on its own; pieces that fail to parse are
                                        // dropped. For example, "8, 9,x,10" gives [8, 10], because
                                        // " 9" has a leading space and x is not a number.
                                        // Whitespace-only text still stores an empty list under
                                        // its week.
                                        String[] hours = child.getNodeValue().split(",");
                                        ArrayList<String> extracted = new ArrayList<>(Arrays.asList(hours));
                                        ArrayList<Integer> valid = new ArrayList<>();
                                        for (int extractedIndex = 0; extractedIndex < extracted.size(); extractedIndex++) {
                                            try {
                                                valid.add(Integer.parseInt(extracted.get(extractedIndex)));
                                            } catch (NumberFormatException nfe) {
                                                // Do nothing!
                                            }
                                        }
                                        ((ScheduleSettings) settings.requests[2]).browserSchedule.put(week, valid);
                                        break;
                                    }
                                }
                            }
                        }
                        // appli blocks follow exactly the same rules as browser blocks, but their
                        // lists go into appSchedule.
                        grandChildren = ((Element) elements.item(index)).getElementsByTagName("appli");
                        for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                            NodeList greatGrandChildren = ((Element) grandChildren.item(grandIndex)).
                                    getElementsByTagName("block");
                            for (int ggIndex = 0; ggIndex < greatGrandChildren.getLength(); ggIndex++) {
                                grandGrandChildren = greatGrandChildren.item(ggIndex).getChildNodes();
                                NamedNodeMap attrs = greatGrandChildren.item(ggIndex).getAttributes();
                                Integer week = 0;
                                if (attrs != null && attrs.getNamedItem("week") != null) {
                                    String weekValue = attrs.getNamedItem("week").getNodeValue();
                                    try {
                                        week = Integer.parseInt(weekValue);
                                    } catch (NumberFormatException nfe) {
                                        // Do nothing!
                                    }
                                }
                                for (int gggIndex = 0; gggIndex < grandGrandChildren.getLength(); gggIndex++) {
                                    child = grandGrandChildren.item(gggIndex);
                                    if (Node.TEXT_NODE == child.getNodeType()) {
                                        String[] hours = child.getNodeValue().split(",");
                                        ArrayList<String> extracted = new ArrayList<>(Arrays.asList(hours));
                                        ArrayList<Integer> valid = new ArrayList<>();
                                        for (int extractedIndex = 0; extractedIndex < extracted.size(); extractedIndex++) {
                                            try {
                                                valid.add(Integer.parseInt(extracted.get(extractedIndex)));
                                            } catch (NumberFormatException nfe) {
                                                // Do nothing!
                                            }
                                        }
                                        ((ScheduleSettings) settings.requests[2]).appSchedule.put(week, valid);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // Without a parameter element nothing beyond the hash sections is read, and the
                // method returns false.
                Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                return false;
            }

        } catch (final SAXException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (final IOException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (final ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (final DOMException | NumberFormatException e) {
            Log.e("NS_Filter", e.toString());
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        // Reached only when no check failed. Missing csux, apps, urls or schedule sections still
        // count as success.
        return true;
    }

    /**
     * Single-target counterpart of parseFilters. It writes only into settings.request, which must
     * be a FilterPreset for APP, a FilterConfig for URL or a ScheduleSettings for SCHEDULE, and it
     * applies each section only when that section belongs to settingsType. Error handling, logging
     * and stream closing are the same as in parseFilters.
     */
    private boolean parseTypedFilters(final InputStream is, SettingsResult settings) {
        Document document;
        Element root;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // Parser does not support the feature
        }
        try {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(is);
            root = document.getDocumentElement();

            if (!"parameters".equals(root.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
                return false;
            }

            NodeList elements;
            Node child;
            NodeList grandChildren;

            // Only the hash element for this target is read. If settingsType is none of APP, URL
            // or SCHEDULE, the text is found but the loop exits without writing anything.
            elements = root.getElementsByTagName("hash_" + settingsType.toString());
            if (elements.getLength() != 0) {
                grandChildren = elements.item(0).getChildNodes();
                for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                    child = grandChildren.item(grandIndex);
                    if (Node.TEXT_NODE == child.getNodeType()) {
                        if (RequestTarget.APP == settingsType) {
                            ((FilterPreset) settings.request).label = child.getNodeValue();
                            ((FilterPreset) settings.request).enabled = true;
                        } else if (RequestTarget.URL == settingsType) {
                            ((FilterConfig) settings.request).address = child.getNodeValue();
                            ((FilterConfig) settings.request).active = true;
                        } else if (RequestTarget.SCHEDULE == settingsType) {
                            ((ScheduleSettings) settings.request).profileName = child.getNodeValue();
                            ((ScheduleSettings) settings.request).enabled = true;
                        }
                        break;
                    }
                }
            }

            elements = root.getElementsByTagName("parameter");
            if (elements.getLength() != 0) {
                elements = root.getElementsByTagName("preset");
                if (elements.getLength() != 0) {
                    grandChildren = elements.item(0).getChildNodes();
                    for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                        child = grandChildren.item(grandIndex);
                        if (Node.TEXT_NODE == child.getNodeType()) {
                            // Unlike parseFilters, chkapp is read only for the APP target, and
                            // only once the preset has a text child. For URL, the prefixed text
                            // goes to the config's preset instead. For SCHEDULE the preset text is
                            // ignored.
                            if (RequestTarget.APP == settingsType) {
                                ((FilterPreset) settings.request).name =
                                        "Automatic/" + child.getNodeValue();
                                NamedNodeMap attrs = elements.item(0).getAttributes();
                                if (attrs != null && attrs.getNamedItem("chkapp") != null) {
                                    String chkapp = attrs.getNamedItem("chkapp").getNodeValue();
                                    try {
                                        ((FilterPreset) settings.request).mode = Integer.parseInt(chkapp);
                                    } catch (NumberFormatException nfe) {
                                        // Don't overwrite
                                    }
                                }
                            } else if (RequestTarget.URL == settingsType) {
                                ((FilterConfig) settings.request).preset = "Automatic/" + child.getNodeValue();
                            }
                            break;
                        }
                    }
                } else if (RequestTarget.APP == settingsType || RequestTarget.URL == settingsType) {
                    return false;
                }

                elements = root.getElementsByTagName("safe_search");
                // safe_search is looked up for every target but applied only for URL. There,
                // non-numeric text fails the parse through the outer catch, and a valid value also
                // makes the config active.
                if (RequestTarget.URL == settingsType && elements.getLength() != 0) {
                    grandChildren = elements.item(0).getChildNodes();
                    for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                        child = grandChildren.item(grandIndex);
                        if (Node.TEXT_NODE == child.getNodeType()) {
                            ((FilterConfig) settings.request).mode =
                                    Integer.parseInt(child.getNodeValue());
                            ((FilterConfig) settings.request).active = true;
                            break;
                        }
                    }
                }

                NodeList grandGrandChildren;
                // Exactly one list section runs, chosen by settingsType. Each is gated on the
                // enabled or active flag, which the hash step or safe_search may have set, and
                // otherwise follows the same rules as in parseFilters.
                if (RequestTarget.APP == settingsType) {
                    if (((FilterPreset) settings.request).enabled) {
                        elements = root.getElementsByTagName("apps");
                        for (int index = 0; index < elements.getLength(); index++) {
                            grandChildren = ((Element) elements.item(index)).getElementsByTagName("allow");
                            for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                                NamedNodeMap attrs = grandChildren.item(grandIndex).getAttributes();
                                Integer white = 0;
                                if (attrs != null) {
                                    Node atr = attrs.getNamedItem("white");
                                    if (atr != null) {
                                        try {
                                            white = Integer.parseInt(atr.getNodeValue());
                                        } catch (NumberFormatException nfe) {
                                            nfe.printStackTrace();
                                        }
                                    }
                                }
                                grandGrandChildren = grandChildren.item(grandIndex).getChildNodes();
                                for (int ggIndex = 0; ggIndex < grandGrandChildren.getLength(); ggIndex++) {
                                    child = grandGrandChildren.item(ggIndex);
                                    if (Node.TEXT_NODE == child.getNodeType()) {
                                        // Same white rule as in parseFilters: 1 adds the text to
                                        // urls, 0 or a missing or non-numeric attribute adds it to
                                        // apps, and any other number drops the entry.
                                        if (1 == white) {
                                            ((FilterPreset) settings.request).urls.add(child.getNodeValue());
                                        } else if (0 == white) {
                                            ((FilterPreset) settings.request).apps.add(child.getNodeValue());
                                        } else {
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } else if (RequestTarget.URL == settingsType) {
                    // Text under allow and block inside each urls element becomes exceptions and
                    // restrains as Uri values. Only the first text child of each element is used.
                    if (((FilterConfig) settings.request).active) {
                        elements = root.getElementsByTagName("urls");
                        for (int index = 0; index < elements.getLength(); index++) {
                            grandChildren = ((Element) elements.item(index)).getElementsByTagName("allow");
                            for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                                grandGrandChildren = grandChildren.item(grandIndex).getChildNodes();
                                for (int ggIndex = 0; ggIndex < grandGrandChildren.getLength(); ggIndex++) {
                                    child = grandGrandChildren.item(ggIndex);
                                    if (Node.TEXT_NODE == child.getNodeType()) {
                                        ((FilterConfig) settings.request).exceptions.add(
                                                Uri.parse(child.getNodeValue()));
                                        break;
                                    }
                                }
                            }
                            grandChildren = ((Element) elements.item(index)).getElementsByTagName("block");
                            for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                                grandGrandChildren = grandChildren.item(grandIndex).getChildNodes();
                                for (int ggIndex = 0; ggIndex < grandGrandChildren.getLength(); ggIndex++) {
                                    child = grandGrandChildren.item(ggIndex);
                                    if (Node.TEXT_NODE == child.getNodeType()) {
                                        ((FilterConfig) settings.request).restrains.add(
                                                Uri.parse(child.getNodeValue()));
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } else if (RequestTarget.SCHEDULE == settingsType) {
                    // Browser and appli blocks are keyed by their week attribute, defaulting to 0.
                    // Their comma-separated hours are parsed piece by piece and unparsable pieces
                    // are dropped, so "1,2,3" stores [1, 2, 3].
                    if (((ScheduleSettings) settings.request).enabled) {
                        elements = root.getElementsByTagName("schedule");
                        for (int index = 0; index < elements.getLength(); index++) {
                            grandChildren = ((Element) elements.item(index)).getElementsByTagName("browser");
                            for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                                NodeList greatGrandChildren = ((Element) grandChildren.item(grandIndex)).
                                        getElementsByTagName("block");
                                for (int ggIndex = 0; ggIndex < greatGrandChildren.getLength(); ggIndex++) {
                                    grandGrandChildren = greatGrandChildren.item(ggIndex).getChildNodes();
                                    NamedNodeMap attrs = greatGrandChildren.item(ggIndex).getAttributes();
                                    Integer week = 0;
                                    if (attrs != null && attrs.getNamedItem("week") != null) {
                                        String weekValue = attrs.getNamedItem("week").getNodeValue();
                                        try {
                                            week = Integer.parseInt(weekValue);
                                        } catch (NumberFormatException nfe) {
                                            // Do nothing!
                                        }
                                    }
                                    for (int gggIndex = 0; gggIndex < grandGrandChildren.getLength(); gggIndex++) {
                                        child = grandGrandChildren.item(gggIndex);
                                        if (Node.TEXT_NODE == child.getNodeType()) {
                                            String[] hours = child.getNodeValue().split(",");
                                            ArrayList<String> extracted = new ArrayList<>(Arrays.asList(hours));
                                            ArrayList<Integer> valid = new ArrayList<>();
                                            for (int extractedIndex = 0; extractedIndex < extracted.size(); extractedIndex++) {
                                                try {
                                                    valid.add(Integer.parseInt(extracted.get(extractedIndex)));
                                                } catch (NumberFormatException nfe) {
                                                    // Do nothing!
                                                }
                                            }
                                            ((ScheduleSettings) settings.request).browserSchedule.put(week, valid);
                                            break;
                                        }
                                    }
                                }
                            }
                            grandChildren = ((Element) elements.item(index)).getElementsByTagName("appli");
                            for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                                NodeList greatGrandChildren = ((Element) grandChildren.item(grandIndex)).
                                        getElementsByTagName("block");
                                for (int ggIndex = 0; ggIndex < greatGrandChildren.getLength(); ggIndex++) {
                                    grandGrandChildren = greatGrandChildren.item(ggIndex).getChildNodes();
                                    NamedNodeMap attrs = greatGrandChildren.item(ggIndex).getAttributes();
                                    Integer week = 0;
                                    if (attrs != null && attrs.getNamedItem("week") != null) {
                                        String weekValue = attrs.getNamedItem("week").getNodeValue();
                                        try {
                                            week = Integer.parseInt(weekValue);
                                        } catch (NumberFormatException nfe) {
                                            // Do nothing!
                                        }
                                    }
                                    for (int gggIndex = 0; gggIndex < grandGrandChildren.getLength(); gggIndex++) {
                                        child = grandGrandChildren.item(gggIndex);
                                        if (Node.TEXT_NODE == child.getNodeType()) {
                                            String[] hours = child.getNodeValue().split(",");
                                            ArrayList<String> extracted = new ArrayList<>(Arrays.asList(hours));
                                            ArrayList<Integer> valid = new ArrayList<>();
                                            for (int extractedIndex = 0; extractedIndex < extracted.size(); extractedIndex++) {
                                                try {
                                                    valid.add(Integer.parseInt(extracted.get(extractedIndex)));
                                                } catch (NumberFormatException nfe) {
                                                    // Do nothing!
                                                }
                                            }
                                            ((ScheduleSettings) settings.request).appSchedule.put(week, valid);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                return false;
            }
        } catch (final SAXException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (final IOException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (final ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (final DOMException | NumberFormatException e) {
            Log.e("NS_Filter", e.toString());
            return false;
        } finally {
            // As in parseFilters, the stream is closed on every exit, including the early returns
            // inside the try.
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    /**
     * In mode 0 the error reply must have a parameters root, a parameter element and an interval
     * element. The first text child of interval is parsed as an int into settings.timestamp, so
     * text 300 stores 300. Any other mode returns true without reading data.
     */
    @Override
    protected final boolean readErrorResponse(InputStream data, SettingsResult settings) {
        switch (mode) {
            case 0: {
                Document document;
                Element root;
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // Same DOCTYPE rejection as in the response parsers above.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Parser does not support the feature
                }
                try {
                    final DocumentBuilder builder = factory.newDocumentBuilder();
                    document = builder.parse(data);
                    root = document.getDocumentElement();

                    if (!"parameters".equals(root.getNodeName())) {
                        Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
                        return false;
                    }

                    NodeList elements;
                    Node child;
                    NodeList grandChildren;

                    elements = root.getElementsByTagName("parameter");
                    if (elements.getLength() != 0) {
                        // A missing interval gives false, and non-numeric text also gives false
                        // through the NumberFormatException catch. An interval with no text child
                        // leaves timestamp unchanged and still returns true.
                        elements = root.getElementsByTagName("interval");
                        if (elements.getLength() != 0) {
                            grandChildren = elements.item(0).getChildNodes();
                            for (int grandIndex = 0; grandIndex < grandChildren.getLength(); grandIndex++) {
                                child = grandChildren.item(grandIndex);
                                if (Node.TEXT_NODE == child.getNodeType()) {
                                    settings.timestamp = Integer.parseInt(child.getNodeValue());
                                    break;
                                }
                            }
                        } else {
                            Log.w("NS_Filter", "Invalid response: no element 'interval'.");
                            return false;
                        }
                    } else {
                        Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                        return false;
                    }

                } catch (final SAXException e) {
                    Log.w("NS_Filter", e.toString());
                    return false;
                } catch (final IOException e) {
                    Log.w("NS_Filter", e.toString());
                    return false;
                } catch (final ParserConfigurationException e) {
                    Log.w("NS_Filter", e.toString());
                    return false;
                } catch (final DOMException | NumberFormatException e) {
                    Log.e("NS_Filter", e.toString());
                    return false;
                } finally {
                    try {
                        data.close();
                    } catch (IOException ignored) {
                    }
                }
                return true;
            }
            // Mode 1 error replies are not parsed. settings is left untouched and true is
            // returned.
            default: {
                return true;
            }
        }
    }

    /**
     * Dispatches on mode: 0 goes to parseFilters for the three-slot array, and any other value
     * goes to parseTypedFilters for the single target. Both close data before they return.
     */
    @Override
    protected final boolean readSettingsResponse(InputStream data, SettingsResult settings) {
        switch (mode) {
            case 0: {
                return parseFilters(data, settings);
            }
            default: {
                return parseTypedFilters(data, settings);
            }
        }
    }

}
