package com.vallenix.insight.data.event;

import com.vallenix.insight.data.event.values.IEvent;
import com.vallenix.insight.data.event.values.SchedulerEvent;
import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.DateHelper;
import com.vallenix.insight.zmq.queue.MonitorTask;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles Moab scheduler events to know when scheduling iterations start and end.<br>
 * Logs scheduling iteration durations.<br>
 * Also warns when a Moab iteration started too long ago, which may mean Insight
 * processing is slower than Moab or Insight was stopped for too long.
 *
 */
@Component
public class SchedulerEventHandler implements IEventHandler {

	// Delay in milliseconds above which an anomaly is logged
	private static final long ACCEPTABLE_ITERATION_DELAY = 10000L;

	// Extracts the iteration number from the event message
	private static final Pattern ITERATION_NUMBER_PATTERN = Pattern.compile(".*iteration (\\d+).*");

	// Contains the iteration number as key and start time as value.
	// Must preserve insertion order
	private LinkedHashMap<Integer, Date> startDates;
	
	// Contains the iteration number as key and the date at which the Moab
	// iteration started, as found in the event date, as a value.
	private Map<Integer, Date> moabStartDates;

	// Used to log dates as user readable strings
	private DateFormat dateFormat;

	@Log
	private Logger log;

	@Autowired
	private ObjectMapper objectMapper;
	
	@Autowired
	private MonitorTask monitorTask;

	@PostConstruct
	private void initialize() {
		// The start map is a LinkedHashMap so getStartDates lists open iterations in the order
		// their start events arrived.
		this.startDates = new LinkedHashMap<Integer, Date>();
		this.moabStartDates = new HashMap<Integer, Date>();
		// Logged dates use the ObjectMapper's configured format, so they read the same as
		// serialized ones. The format is only used inside the synchronized startIteration.
		this.dateFormat = objectMapper.getSerializationConfig().getDateFormat();
	}
	
	/**
	 * Returns the available iteration start dates.
	 * @return the map of iteration numbers to start dates
	 */
	public LinkedHashMap<Integer, Date> getStartDates() {
		// This is the live map, not a copy. Callers see later changes and read it without the
		// handler's lock.
		return this.startDates;
	}
	
	/**
	 * Returns the available iteration start dates as indicated by Moab.
	 * @return the map of iteration numbers to Moab start dates
	 */
	public Map<Integer, Date> getMoabStartDates() {
		return this.moabStartDates;
	}

	@Override
	public String getAssociatedObjectType() {
		return "scheduler";
	}

	@Override
	public Class<? extends IEvent> getEventClass() {
		return SchedulerEvent.class;
	}

	@Override
	public void handleEvent(String objectName, Date timestamp, IEvent event, Map<String, Object> message) {
		if (log.isTraceEnabled()) { log.trace("Processing scheduler event {}", event); }
		Map<String,Object> eventMap = MapUtils.safeGetMap(message, "body");
		Date eventDate = DateHelper.parseDate(eventMap, "eventDate");
		String eventMessage = MapUtils.safeGetString(eventMap, "message");
		
		// The cast relies on the dispatcher passing only SchedulerEvent values, as getEventClass
		// declares. Any other type throws ClassCastException.
		switch ((SchedulerEvent)event) {
			case MWM_SCHED_CYCLE_START :
				startIteration(getIterationNumber(eventMessage), eventDate);
				break;
			case MWM_SCHED_CYCLE_END :
				endIteration(getIterationNumber(eventMessage), eventDate);
				break;
			default:
				if (log.isTraceEnabled()) { log.trace("Ignoring scheduler event {} since it has no specific handler routine", event.toString()); }
		}
	}
	
	/**
	 * Returns the iteration number found in the given message, which is supposed to
	 * mean the scheduling iteration has started or finished.<br>
	 * Returns null when no iteration number can be found.
	 * @param message the message supposed to contain the iteration number
	 * @return the iteration number if any, null otherwise
	 */
	private Integer getIterationNumber(final String message) {
		if (message == null) {
			return null;
		}
		
		// matches() must cover the whole message, and the greedy leading .* picks the last
		// "iteration N". For example "...iteration 42..." gives 42. A message containing a line
		// break does not match. Digits beyond the int range make Integer.valueOf throw
		// NumberFormatException.
		final Matcher matcher = ITERATION_NUMBER_PATTERN.matcher(message);
		if (matcher.matches()) {
			return Integer.valueOf(matcher.group(1));
		}
		
		// No match
		return null;
	}
	
	/**
	 * To be called when an iteration start event has been received.<br>
	 * Saves the date so it can be later used to log the duration of the iteration
	 * processing.
	 * @param iteration the iteration number as found in the event message. Shall not be null
	 */
	private synchronized void startIteration(final Integer iteration, final Date moabStartDate) {
		if (iteration == null) {
			log.warn("Cannot find iteration number in iteration start event, ignoring");
			// Should not happen
			return;
		}
		
		// The stored start is Insight's own clock, not the event date. A repeated start for the
		// same iteration overwrites both entries.
		startDates.put(iteration, new Date());
		moabStartDates.put(iteration, moabStartDate);
		
		// For example, an event dated 12:00:00.000 processed at 12:00:15.500 gives 15500 ms, which
		// exceeds 10000 ms and warns. With no event date the delay is 0, and a future-dated event
		// gives a negative delay; neither warns.
		long delay = moabStartDate != null ? new Date().getTime() - moabStartDate.getTime() : 0L;
		if (log.isInfoEnabled()) { log.info("Started processing Moab iteration {} which was started at {} ({} milliseconds ago)", iteration, moabStartDate != null ? dateFormat.format(moabStartDate) : null, delay); }
		// The delay is reported on every start, before the threshold check, including 0 or
		// negative values.
		monitorTask.logInsightBehindness(delay);
		if (delay > ACCEPTABLE_ITERATION_DELAY) {
			log.warn("Moab iteration {} was started more than 10 seconds ago ({}). This could be caused by Insight downtime (stop/restart) or Insight processing slower than Moab.  A potential fix is to increase the RMPOLLINTERVAL configuration parameter value in Moab.", iteration, DurationFormatUtils.formatDurationWords(delay, true, true));
		}
	}

	/**
	 * To be called when an iteration end event has been received.<br>
	 * Logs the duration of the iteration processing.
	 * @param iteration the iteration number as found in the event message. Shall not be null
	 */
	private synchronized void endIteration(final Integer iteration, final Date moabEndDate) {
		if (iteration == null) {
			log.warn("Cannot find iteration number in iteration end event, ignoring");
			// Should not happen
			return;
		}
		
		// An end with no recorded start, for example when the handler came up mid-iteration, is
		// dropped and no duration is logged.
		if (!startDates.containsKey(iteration)) {
			log.warn("The end iteration event could not be associated with a start iteration event, ignoring");
			// Should not happen, it means we missed the iteration start event
			return;
		}
		// Both entries are removed, so the maps hold only open iterations. A start that never gets
		// an end stays in them.
		final Date startDate = startDates.remove(iteration);
		final Date moabStartDate = moabStartDates.remove(iteration);
		final Date endDate = new Date();
		final long insightDuration = endDate.getTime() - startDate.getTime();
		final long moabDuration;
		// The Moab duration needs both event dates. Otherwise 0 is logged rather than the message
		// being skipped.
		if (moabStartDate != null && moabEndDate != null) {
			moabDuration = moabEndDate.getTime() - moabStartDate.getTime();
		} else {
			moabDuration = 0L;
		}
		
		if (log.isInfoEnabled()) { log.info("Finished processing Moab iteration {} which took {} milliseconds ({})) in {} milliseconds ({})", iteration, moabDuration, DurationFormatUtils.formatDurationWords(moabDuration, true, true), insightDuration, DurationFormatUtils.formatDurationWords(insightDuration, true, true)); }
	}	
}
