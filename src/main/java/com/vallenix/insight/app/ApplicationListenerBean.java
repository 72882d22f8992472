/*
 * Reacts to each refresh of a context by logging the Insight version and setting
 * ApplicationState's initialized flag. It is the counterpart of Main.reload, which clears that
 * flag before building a new context.
 */
package com.vallenix.insight.app;

import com.vallenix.insight.data.service.RunService;
import com.vallenix.insight.logging.Log;
import com.vallenix.insight.util.ApplicationState;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class ApplicationListenerBean implements ApplicationListener<ContextRefreshedEvent> {

    @Log
    private Logger log;

    @Autowired
    RunService runService;
    @Autowired
    private ApplicationState applicationState;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        log.info("The application has been started. Insight version: {}", applicationState.getInsightVersion());
        applicationState.setInitialized(true);
    }
}
