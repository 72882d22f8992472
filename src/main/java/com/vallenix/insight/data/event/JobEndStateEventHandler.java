/*
 * Job state handler whose event date is taken from the text of the body's message field instead of
 * its eventDate entry; the state checks, journal write and reporting message are all inherited
 * from JobStateEventHandler.
 */
package com.vallenix.insight.data.event;

import com.vallenix.insight.data.event.values.IStateEvent;
import com.vallenix.insight.data.event.values.JobEndStateEvent;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.DateHelper;

import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JobEndStateEventHandler extends JobStateEventHandler {

    private static final Logger log = LoggerFactory.getLogger(JobEndStateEventHandler.class);

    /**
     * Matches yyyy-MM-dd, a literal T, HH:mm:ss, a separator and three fractional digits, then a
     * signed four-digit offset; the separator before the fraction is an unescaped dot, so any
     * character is accepted there.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.\\d{3}[\\+\\-]\\d{4}");

    @Override
    public Class<? extends IStateEvent> getEventClass() {
        return JobEndStateEvent.class;
    }

    @Override
    protected Date getTimestamp(Map<String, Object> eventMap) {
        String eventMessage = MapUtils.safeGetString(eventMap, "message");
        String dateAsString = cutDateFromMessage(eventMessage);

        return DateHelper.parse(dateAsString);
    }

    /**
     * The method returns a date from the message passed as parameter
     *
     * @param message the message to be checked
     * @return string with date if match found and null otherwise
     */
    protected String cutDateFromMessage(String message) {
        if (message == null) {
            return null;
        }

        Matcher matcher = DATE_PATTERN.matcher(message);

        // find scans the whole message and returns the first match, so text around the timestamp
        // is ignored.
        if (matcher.find()) {
            return matcher.group();
        }

        return null;
    }
}
