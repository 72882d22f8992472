package com.vallenix.insight.data.service;

import com.vallenix.insight.data.entity.MoabObject;
import com.vallenix.insight.data.event.IEventHandler;
import com.vallenix.insight.data.event.values.IEvent;
import com.vallenix.insight.data.event.values.IStateEvent;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.DateHelper;
import com.vallenix.insight.util.StringHelper;
import com.vallenix.insight.zmq.processors.MessageType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Event Service. This handles Event messages from the Moab Bridge and sends them to the appropriate
 * IEventHandlers for processing
 */
@Service
public class EventService {

  private final static Logger log = LoggerFactory.getLogger(EventService.class);

  @Autowired
  private IEventHandler[] handlerImpls;

  private Map<Long, IEventHandler> eventHandlers;
  private Map<Long, IEvent> eventMapping;

  /**
   * Initialize Event Service. Goes through all injected Event Handlers and maps the codes of the
   * events of each handler's event class to that handler, building a routing table.
   */
  @PostConstruct
  public void init() {

    eventHandlers = new HashMap<>();
    eventMapping = new HashMap<>();

    for (IEventHandler handler : handlerImpls) {
      Class<? extends IEvent> eventClass = handler.getEventClass();
      if (eventClass != null) {
        // The event class is expected to be an enum whose constants carry the codes. If two
        // handlers declare the same code, the handler later in handlerImpls wins in both maps.
        for (IEvent event : eventClass.getEnumConstants()) {
          eventHandlers.put(event.getCode(), handler);
          eventMapping.put(event.getCode(), event);
        }
      }
    }
  }

  /**
   * higher level handler. This will process a generic event message and extract information from it.
   *
   * @param message
   *          message
   */
  public void processEvent(Map<String, Object> message) {
    Map<String, Object> eventMap = MapUtils.safeGetMap(message, "body");
    // A missing code gives null. It finds no event, so the message is ignored and the trace log
    // prints "Unknown".
    Long code = MapUtils.safeGetLong(eventMap, "code");
    IEvent event = getEventByCode(code);

    if (event == null) {
      log.trace("Ignoring event code {} since it is not handled by Insight", getFormattedCode(code));
      return;
    } else if (event instanceof IStateEvent && ((IStateEvent) event).getState() == null) {
      log.trace("Ignoring state event {} since it has no corresponding state change", event.toString());
      return;
    }

    // Both maps are filled together in init, so a known event normally has a handler here.
    IEventHandler handler = eventHandlers.get(code);

    if (handler == null) {
      log.error("There is no handler for event {}", event.toString());
      return;
    }

    String expectedPrimaryObjectType = handler.getAssociatedObjectType();
    String primaryObjectName = getPrimaryObjectName(message, expectedPrimaryObjectType);

    Date eventDate = DateHelper.parseDate(eventMap, "eventDate");
    handler.handleEvent(primaryObjectName, eventDate, event, message);
  }

  /**
   * Attempts to retrieve what is believed to be the primary object name for an event message.
   *
   * @param message
   *          message
   * @param expectedPrimaryObjectType
   *          expected primary object type
   * @return the name associated with that object
   */
  private String getPrimaryObjectName(Map<String, Object> message, String expectedPrimaryObjectType) {

    Map<String, Object> eventMap = MapUtils.safeGetMap(message, "body");
    MoabObject primaryObject = MessageType.EVENT.getPrimaryObject(message);
    String primaryObjectName = (primaryObject != null) ? primaryObject.getName() : null;
    String primaryObjectType = (primaryObject != null) ? primaryObject.getType() : null;

    // The primary object is used only if its type matches what the handler expects. Otherwise
    // associatedObjects are scanned and the last match by type wins. If nothing matches, the
    // primary object's name, or null, is returned unchanged.
    if (!StringHelper.equalsIgnoreCase(expectedPrimaryObjectType, primaryObjectType)) {
      List<Map> associatedObjects = MapUtils.safeGetListOfMaps(eventMap, "associatedObjects");

      for (Map associatedObject : associatedObjects) {
        String associatedObjectType = MapUtils.safeGetString(associatedObject, "type");
        if (StringHelper.equalsIgnoreCase(expectedPrimaryObjectType, associatedObjectType)) {
          primaryObjectName = MapUtils.safeGetString(associatedObject, "id");
        }
      }

    }

    return primaryObjectName;
  }

  /**
   * Lookup the corresponding event object with the specified event code.
   *
   * @param code
   *          code
   * @return the corresponding IEvent object
   */
  public IEvent getEventByCode(Long code) {
    return eventMapping.get(code);
  }

  /**
   * Retrieve String code representation.
   *
   * @param code
   *          code
   * @return Hex formatted code representation
   */
  public String getFormattedCode(Long code) {
    if (code == null) {
      return "Unknown";
    }
    // Codes are printed as upper-case hex, e.g. 255 gives "0xFF".
    return String.format("0x%X", code);
  }
}
