package com.vallenix.insight.zmq.listener;

import com.vallenix.insight.data.service.RunService;
import com.vallenix.insight.util.ApplicationState;
import com.vallenix.insight.util.ExceptionHandler;
import com.vallenix.insight.zmq.MessageProcessorService;
import com.vallenix.insight.zmq.MessageQueueInitService;
import com.vallenix.insight.zmq.queue.SyncCommandTask;
import com.vallenix.insight.zmq.security.KeyConfiguredButMessageNotEncodedException;
import com.vallenix.insight.zmq.security.MessageEncodedWithNoKeyException;
import com.vallenix.insight.zmq.security.MessageSecurityService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public abstract class ListenerThread extends Thread {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    private final int socketType;
    private final String serverAddress;
    private final String description;

    /**
     * Volatile because the socket is assigned inside run() on this thread but can be read from
     * other threads through getListenerSocket().
     */
    protected volatile ZMQ.Socket listenerSocket;
    protected final MessageQueueInitService service;
    protected final MessageSecurityService securityService;
    protected final ExceptionHandler exceptionHandler;
    protected final MessageProcessorService messageProcessorService;
    protected final RunService runService;
    protected final ApplicationState applicationState;
    protected final SyncCommandTask syncCommandTask;

    public ListenerThread(ApplicationContext ctx, int socketType,
            String serverAddress, String description, boolean daemon) {
        this.socketType = socketType;
        this.serverAddress = serverAddress;
        this.description = description;

        this.service = ctx.getBean(MessageQueueInitService.class);
        this.securityService = ctx.getBean(MessageSecurityService.class);
        this.exceptionHandler = ctx.getBean(ExceptionHandler.class);

        this.messageProcessorService = ctx
                .getBean(MessageProcessorService.class);
        this.runService = ctx.getBean(RunService.class);
        this.applicationState = ctx.getBean(ApplicationState.class);

        this.syncCommandTask = ctx.getBean(SyncCommandTask.class);

        // The thread takes the description as its name, so it can be told apart in logs and thread
        // dumps.
        this.setName(description);
        setDaemon(daemon);
    }

    @Override
    public void run() {
        boolean success = false;
        // The socket is created once, outside the retry loop; each retry repeats only the bind or
        // connect and the poller registration.
        listenerSocket = service.getContext().createSocket(socketType);
        ZMQ.Poller poller = new ZMQ.Poller(1);
        // Counts down after each failed attempt; reaching 0 on the third failure makes the thread
        // give up.
        int tries = 3;

        while (!success) {
            try {
                initZmqSocket();
                poller.register(listenerSocket, ZMQ.Poller.POLLIN);
                log.debug("The {} listener is connected. Listening to published messages at {}",
                        description, serverAddress);

                success = true;
            } catch (Throwable socketInitException) {
                tries--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag instead of swallowing it; the retry loop itself
                    // does not check the flag.
                    Thread.currentThread().interrupt();
                }

                if (tries == 0) {
                    log.error("Couldn't connect to " + serverAddress + " because of exception " + socketInitException.getMessage());
                    try {
                        applicationState.addCommandToQueue(ApplicationState.ApplicationCommand.STOP);
                        return;
                    } catch (Throwable t) {
                        log.error("Couldn't stop insight because of exception" + t);
                        return;
                    }
                }
            } finally {
                // Runs after every setup attempt, failed ones included, and also before the early
                // returns complete, so the ready address is signalled once per attempt.
                notifyListenerReady();
            }
        }

        while (!isInterrupted()) {
            try {
                // Waits at most LISTENER_WAIT_TIMEOUT for input, so the loop rechecks the
                // interrupt flag regularly even when no messages arrive.
                poller.poll(MessageQueueInitService.LISTENER_WAIT_TIMEOUT);
                if (!isInterrupted() && poller.pollin(0)) {
                    // NOBLOCK does not lose data here because pollin has just reported a readable
                    // message; the text is decoded with the platform default charset.
                    process(listenerSocket.recvStr(ZMQ.NOBLOCK, Charset.defaultCharset()));
                }
            } catch (ZMQException e) {
                // ETERM means the ZMQ context was terminated; isNormalShutdown only chooses
                // between an info log and a warning, because the thread stops either way.
                if (e.getErrorCode() == ZMQ.Error.ETERM.getCode()) {
                    if (service.isNormalShutdown()) {
                        log.info("Stop listening for messages at {}",
                                serverAddress);
                    } else {
                        log.warn("ZMQ context has been destroyed. No longer listening for messages at "
                                + serverAddress);
                    }
                    Thread.currentThread().interrupt();
                } else {
                    Thread.currentThread().interrupt();
                }
            } catch (Throwable e) {
                // An error escaping process() also ends the listener, since the thread interrupts
                // itself and leaves the loop.
                log.error("Error processing ZMQ message", e);
                Thread.currentThread().interrupt();
            }
        }
        service.safeCloseSocket(listenerSocket);
        log.debug("Listener {} finished working", description);
    }

    public ZMQ.Socket getListenerSocket() {
        return listenerSocket;
    }

    public String getDescription() {
        return description;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    protected abstract void process(String rawContent) throws InterruptedException, IOException;

    /**
     * Opens a short-lived PAIR socket to READY_LISTENER_ADDR followed by this listener's address,
     * sends "Ready" and closes the socket, so the address suffix identifies which listener is
     * reporting.
     */
    private void notifyListenerReady() {
        ZMQ.Socket listenerThreadReadySenderSocket = service.getContext()
                .createSocket(ZMQ.PAIR);
        listenerThreadReadySenderSocket
                .connect(MessageQueueInitService.READY_LISTENER_ADDR + serverAddress);
        listenerThreadReadySenderSocket.send("Ready");
        service.safeCloseSocket(listenerThreadReadySenderSocket);
    }

    /**
     * PULL sockets connect to the URL of the service's connect address, PAIR sockets bind to the
     * raw address, and REP sockets bind to the service's URL form; any other socket type is
     * neither bound nor connected.
     */
    private void initZmqSocket() throws UnsupportedEncodingException {
        if (socketType == ZMQ.PULL) {
            listenerSocket.connect(service.getUrl(service.getAddressForConnect(serverAddress)));
        } else if (socketType == ZMQ.PAIR) {
            listenerSocket.bind(serverAddress);
        } else if (socketType == ZMQ.REP) {
            listenerSocket.bind(service.getUrl(serverAddress));
        }
    }

    /**
     * Returns null when decryption throws one of the three key or encoding exceptions; the error
     * is logged and also passed to the exception handler, so callers must handle a null result.
     */
    protected String decrypt(String rawContent) {
        String content = null;

        try {
            content = securityService.decryptMessage(rawContent);
            // The guard avoids trimming the decrypted text when info logging is off.
            if (log.isInfoEnabled()) {
                log.info("Message received: {}",  content == null ? null : content.trim());
            }
        } catch (
                InvalidKeyException
                | MessageEncodedWithNoKeyException
                | KeyConfiguredButMessageNotEncodedException e) {
            log.error("Could not decrypt the message due to exception", e);
            exceptionHandler.handle("Could not decrypt the message due to exception", e);
        }

        return content;
    }
}
