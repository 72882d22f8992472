/*
 * Handles node events: each event needs a node name, and the body map supplies the message text
 * and event date. A state-change event has its new state parsed from the message and written to
 * the resource job timeline; an added event writes a CREATED entry to the node life cycle journal.
 * A removed event writes a DESTROYED entry, then replaces the stored node's insightExtension with
 * one built from a first reported date and the removal date, and saves both the node and a history
 * record. Other node events are only traced, and events that are not NodeEvent values are logged
 * as misrouted.
 */
package com.vallenix.insight.data.event;

import com.vallenix.insight.data.entity.node.NodeLifeCycleState;
import com.vallenix.insight.data.event.values.IEvent;
import com.vallenix.insight.data.event.values.NodeEvent;
import com.vallenix.insight.data.service.NodeService;
import com.vallenix.insight.mongo.NodeHistoryMongoService;
import com.vallenix.insight.mongo.NodeLifeCycleJournalMongoService;
import com.vallenix.insight.mongo.NodeMongoService;
import com.vallenix.insight.mongo.ResourceJobTimelineMongoService;
import com.vallenix.insight.mongo.document.DBObjectUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.DateHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NodeEventHandler implements IEventHandler {

    private static final Logger log = LoggerFactory.getLogger(NodeEventHandler.class);

    @Autowired
    private ResourceJobTimelineMongoService resourceJobTimelineMongoService;

    @Autowired
    private NodeLifeCycleJournalMongoService nodeLifeCycleJournalMongoService;

    @Autowired
    private NodeHistoryMongoService nodeHistoryMongoService;

    @Autowired
    private NodeMongoService nodeMongoService;

    /**
     * The whole message must match, for example Node 'n01' changed states from 'Idle' to 'Busy'.
     * with any text inside the quotes; the final dot is unescaped, so any last character is
     * accepted.
     */
    private static Pattern nodeChangedStateMessagePattern = Pattern.compile("Node '.+' changed states from '.+' to '.+'.");

    @Override
    public void handleEvent(String nodeName, Date timestamp, IEvent event, Map<String, Object> message) {
        // Checked before the body is read, so an event without a node name causes no reads or
        // writes.
        if (nodeName == null) {
            log.error("Ignoring event {} because there is no associated object", event.toString());
            return;
        }

        Map<String, Object> eventMap = MapUtils.safeGetMap(message, "body");
        String eventMessage = MapUtils.safeGetString(eventMap, "message");
        // Only the removed path checks this date for null; the state-change and added paths pass
        // it on as read.
        Date eventDate = DateHelper.parseDate(eventMap, "eventDate");

        if (event instanceof NodeEvent) {
            log.debug(((NodeEvent) event).name() + " is received");
            // The switch picks the routine by event constant; all three handled cases share the
            // name, message and date extracted above.
            switch ((NodeEvent) event) {
                case MWM_NODE_CHANGED_STATES:
                    processStateChanged(nodeName, eventMessage, eventDate);
                    break;
                case MWM_NODE_ADDED:
                    processLifeCycleEvent(nodeName, NodeLifeCycleState.CREATED, eventDate, eventMessage);
                    break;
                case MWM_NODE_REMOVED:
                    processNodeRemovedEvent(nodeName, eventDate, eventMessage);
                    break;
                default:
                    log.trace("Ignoring node event {} since it has no specific handler routine", event.toString());
            }
        } else {
            log.error(event + " is not a node event. It should not have been routed to the node event handler");
        }
    }

    @Override
    public String getAssociatedObjectType() {
        return "node";
    }

    @Override
    public Class<? extends IEvent> getEventClass() {
        return NodeEvent.class;
    }

    private void processStateChanged(String nodeName, String message, Date timestamp) {
        String state = parseState(message);

        if (state == null) {
            log.debug("Node changed state event has ignored. Message is incorrect.");
        } else {
            // Only the parsed target state is stored; the previous state in the message is not
            // used.
            resourceJobTimelineMongoService.persistNodeStateTransition(nodeName, state, timestamp);
        }
    }

    /**
     * This method parses the state from the event message
     *
     * @param message the event message to be parsed
     * @return the parsed state or null if the message has incorrect format
     */
    protected String parseState(String message) {
        if (message == null || message.isEmpty()) {
            return null;
        }

        // matches requires the full message to fit the pattern, so a valid sentence with extra
        // text before or after it is rejected.
        if (!nodeChangedStateMessagePattern.matcher(message).matches()) {
            return null;
        }

        String[] splitResults = message.split(" ");

        // Splitting on spaces and taking the last token yields the quoted target state with its
        // trailing character, for example 'Busy'. which cutState turns into Busy.
        return cutState(getLast(splitResults));
    }

    private String getLast(String[] string) {
        // The pattern guarantees the message contains spaces, so the array holds several elements
        // here and the last index is valid.
        return string[string.length - 1];
    }

    private String cutState(String string) {
        // Every quote and every dot in the token is removed, not only those at its ends.
        return string.replace("'", "").replace(".", "");
    }

    private void processLifeCycleEvent(String nodeName, NodeLifeCycleState lifeCycleState, Date eventDate, String eventMessage) {
        nodeLifeCycleJournalMongoService.persistNodeLifeCycleJournalEntry(nodeName, eventDate, lifeCycleState, eventMessage);
    }

    /**
     * In order to populate firstReportedDate field of nodes collection properly, there is a hack put into place.
     * Before we encounter any destroy event for a node, we persist the 'create' event of that node to journal.
     * Later on, when we encounter a destroy event for that node, we look back in the journal collection and find that 'create' event.
     * Thus we know when the node is first reported
     *
     * @param nodeName       Name of the node being evaluated
     * @param nodeRemoveDate Then node removed reported date
     * @return Date from prior create event
     */
    public Date estimateFirstReportedDate(String nodeName, Date nodeRemoveDate) {
        // Both arguments are required; unlike processNodeRemovedEvent, which logs and returns,
        // this method throws on null.
        if (nodeName == null || nodeRemoveDate == null) {
            throw new IllegalArgumentException("null input param : nodeName-" + (nodeName == null) + ", destroyDate-" + (nodeRemoveDate == null));
        }

        // Asks the journal for a CREATED entry of this node before the removal date; when none is
        // found the method returns null and the caller stores that null.
        DBObject createEvent = nodeLifeCycleJournalMongoService.getLifeCycleEventPriorTo(nodeRemoveDate, nodeName, NodeLifeCycleState.CREATED);

        if (createEvent == null) {
            return null;
        }

        // Logged at error level because reaching this point means the node's stored first reported
        // date was missing or invalid.
        log.error("Since firstReportedDate for node " + nodeName + " was never set, estimating based on prior " + NodeLifeCycleState.CREATED + " event");

        return DBObjectUtils.safeGetDate(createEvent, "timestamp");
    }

    /**
     * Returns false when the date is null or not strictly before the destroy date, so equal dates
     * fail: both at 10:00 gives false.
     */
    private boolean isValidFirstReportedDate(String nodeName, Date firstReportedDate, Date destroyDate) {
        if (nodeName == null || destroyDate == null) {
            throw new IllegalArgumentException("null input param : nodeName-" + (nodeName == null) + ", destroyDate-" + (destroyDate == null));
        }

        if (firstReportedDate == null) {
            log.error("firstReportedDate for node " + nodeName + " (destroyed on " + destroyDate + ") was never set");
            return false;
        }

        if (!firstReportedDate.before(destroyDate)) {
            log.error("firstReportedDate for node " + nodeName + " is not valid. It must be " +
                    "before the destroy date of " + destroyDate);
            return false;
        }

        return true;
    }

    public void processNodeRemovedEvent(String nodeName, Date nodeRemoveDate, String eventMessage) {
        if (nodeName == null || nodeRemoveDate == null) {
            log.error("Cannot process node removed event due to null input parameter - nodeName - " + (nodeName == null) + ", eventDate - " + (nodeRemoveDate == null));
            return;
        }
        // The DESTROYED entry is journaled before the node lookup, so it is recorded even when the
        // node is absent from the nodes collection.
        processLifeCycleEvent(nodeName, NodeLifeCycleState.DESTROYED, nodeRemoveDate, eventMessage);

        DBObject node = nodeMongoService.find(nodeName);
        if (node != null) {
            DBObject insightExtension = DBObjectUtils.safeGetDBObject(node, "insightExtension");
            // Reads the first reported date previously stored in the node's insightExtension
            // sub-document.
            Date firstReportedDate = DBObjectUtils.safeGetDate(insightExtension, "firstReportedDate");

            if (!isValidFirstReportedDate(nodeName, firstReportedDate, nodeRemoveDate)) {
                // Falls back to the journal's CREATED entry; the result may still be null, and it
                // then flows into the new extension and the history record.
                firstReportedDate = estimateFirstReportedDate(nodeName, nodeRemoveDate);
            }
            // The node's insightExtension is replaced by a new object built from the first
            // reported date and the removal date.
            node.put("insightExtension", new BasicDBObject(NodeService.createInsightExtension(firstReportedDate, nodeRemoveDate)));
            nodeMongoService.persistNode(node);
            // The history record is written after the node update, using the same first reported
            // date and the updated node object.
            nodeHistoryMongoService.persist(nodeName, firstReportedDate, node);
        } else {
            log.error("Received remove/destroy event for node that does not exist in Insight Mongo nodes collection");
        }
    }

}
