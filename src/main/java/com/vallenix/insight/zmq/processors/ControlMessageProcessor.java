/*
 * Handles control commands (ping, stop, sync, reload) arriving on the message queue. process is
 * marked @Async, and isAsync reports that to callers. processBody parses the command from the body
 * and runs one action. It builds an OK control response for every command except RELOAD, which
 * builds its own. STOP and RELOAD hold the queue service's last-response semaphore while acting,
 * so they are serialized against its other users.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.JobSyncService;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.ApplicationState;
import com.vallenix.insight.zmq.MessageProducerService;
import com.vallenix.insight.zmq.MessageQueueInitService;
import com.vallenix.insight.zmq.queue.SyncCommandTask;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class ControlMessageProcessor extends BaseMessageProcessor {

	@Log
	private Logger log;
	@Autowired
	private MessageQueueInitService messageQueueInitService;
	@Autowired
	private MessageProducerService messageProducerService;
	@Autowired
    private SyncCommandTask syncCommandTask;

	@Autowired
	private ApplicationState applicationState;

	@Autowired
	private JobSyncService jobSyncService;
	
    @Override
    @Async
    public String process(Map<String, Object> messageAsMap, String messageJson) {
        return super.process(messageAsMap, messageJson);
    }

    @Override
    public boolean isAsync() {
        return true;
    }

	@Override
	public MessageType getMessageType() {
		return MessageType.CONTROL;
	}

	@Override
	protected String processBody(Map<String, Object> messageMap, String messageJson) {

		Map<String, Object> controlRequest = MapUtils.safeGetMap(messageMap, "body");

		// CommandType.parse yields null for a missing or unrecognized "command" value such as
		// "restart".
		CommandType commandType = CommandType.parse(MapUtils.safeGetString(controlRequest, "command"));
		
		if (log.isDebugEnabled()) {
			log.debug("Received " + commandType + " command");
		}

		// An unknown command is logged and still answered with an OK response.
		if (commandType == null) {
			log.warn("Unsupported command type given: {}", commandType);
			return messageProducerService.produceControlResponse(CommandResponseType.OK, CommandResponseType.OK.name());
		}
		
		// PING, STOP and SYNC fall through to the OK response after their action, and RELOAD
		// returns whatever refreshAction built. NONE reaches default and is only logged.
		switch (commandType) {
			case PING: {
				pingAction();
				break;
			}
			case STOP: {
				stopAction();
				break;
			}
			case SYNC: {
				syncAction();
				break;
			}
			case RELOAD: {
				return refreshAction();
			}
			default: {
				log.warn("Unsupported command type given: {}", commandType);
			}
		}

		return messageProducerService.produceControlResponse(CommandResponseType.OK, CommandResponseType.OK.name());
	
	}

	/**
	 * Queues a RELOAD command while holding the last-response semaphore. The acquired flag limits
	 * release to the case where acquire succeeded, since releasing an unheld permit would add an
	 * extra one.
	 */
	private String refreshAction() {

		log.info("Reload command received");
		boolean acquired = false;
		try {

			messageQueueInitService.getLastResponseSemaphore().acquire();
			acquired = true;
			
			// If the application state rejects the command with a runtime exception, its message
			// becomes the INTERNAL_ERROR response text; the finally block still releases the
			// semaphore.
			try {
				applicationState.addCommandToQueue(ApplicationState.ApplicationCommand.RELOAD);
				log.info("Reload command added to queue");
			} catch (RuntimeException e) {
				log.warn(e.getMessage());
				return messageProducerService.produceControlResponse(CommandResponseType.INTERNAL_ERROR, e.getMessage());
			}

		} catch (InterruptedException e) {
			log.error("Acquire semaphore failed");
			return messageProducerService.produceControlResponse(CommandResponseType.INTERNAL_ERROR, CommandResponseType.OK.name());
		} finally {
			if (acquired) {
				messageQueueInitService.getLastResponseSemaphore().release();
			}
		}

		return messageProducerService.produceControlResponse(CommandResponseType.OK, CommandResponseType.OK.name());

	}

	/**
	 * Closes all queue connections while holding the semaphore. The finally block then releases
	 * the semaphore and signals the application to quit with code 0, even if closeAll throws. If
	 * the acquire is interrupted, nothing is closed and no quit is signalled.
	 */
	private void stopAction() {

		boolean acquired = false;
		try {
			messageQueueInitService.getLastResponseSemaphore().acquire();
			acquired = true;
			messageQueueInitService.closeAll();
		} catch (InterruptedException ex) {
			log.error("Acquire semaphore failed");
			return;
		} finally {
			if (acquired) {
				messageQueueInitService.getLastResponseSemaphore().release();
				log.info("The application is shutting down");
				applicationState.readyToQuit(0);
			}
		}
	}

    /**
     * Marks the sync task as syncing while jobs are synced. The finally block clears the flag even
     * if syncJobs throws. Any Throwable is logged rather than propagated, so SYNC still gets an OK
     * reply.
     */
    private void syncAction() {

		try {
			syncCommandTask.setSyncing(true);
			jobSyncService.syncJobs();
			syncCommandTask.setSyncing(false);
		} catch (Throwable throwable) {
			log.error("exception syncing mongo databases: ", throwable);
		} finally {
			syncCommandTask.setSyncing(false);
		}
    }

	private void pingAction() {
		log.info("Ping received");
	}
}
