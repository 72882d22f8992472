/*
 * Sets up and tears down the in-process ZeroMQ message bus: a shared context created on first use,
 * a pool of worker listener threads, and a routing listener and a control listener.
 * initializeMessageBus starts workerCount processing listeners on PAIR sockets at numbered inproc
 * addresses. It then starts the data routing listener (PULL) and the control listener (REP), and
 * finally sends a handled-message request through MessageSenderService. Each listener start blocks
 * until that thread signals on its own inproc readiness socket. closeAll, also run at bean
 * destruction, interrupts the listeners and then destroys the context; the class also builds the
 * tcp URLs that senders connect to.
 */
package com.vallenix.insight.zmq;

import com.vallenix.insight.data.service.ReliableDeliveryService;
import com.vallenix.insight.logging.Log;
import com.vallenix.insight.zmq.listener.ControlProcessingListener;
import com.vallenix.insight.zmq.listener.ListenerThread;
import com.vallenix.insight.zmq.listener.MoabDataProcessingListener;
import com.vallenix.insight.zmq.listener.MoabDataRoutingListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

@Service
public class MessageQueueInitService {

    /**
     * Prefix of the readiness endpoint; each listener's server address is appended, so every
     * thread gets its own rendezvous address.
     */
    public static final String READY_LISTENER_ADDR = "inproc://listenerReady";
    public static final String ZMQ_WORKER_LISTENER_ADDR = "inproc://zmqworker";
    public static final int LISTENER_WAIT_TIMEOUT = 300;

    @Log
    private Logger log;

    /* Do NOT access this directly, use getContext() and destroyContext() instead */
    private volatile ZContext _context;
    /**
     * Every started listener, recorded so stopListeners can interrupt and join it.
     */
    private final Set<ListenerThread> listenerThreads = new HashSet<>();
    private final Object contextLock = new Object();

    @Autowired private ApplicationContext applicationContext;
    @Autowired private MessageSenderService messageSenderService;
    @Autowired private ReliableDeliveryService reliableDeliveryService;

    @Value("${moab.host}") private String moabHost;
    @Value("${moab.dataPort}") private Integer moabDataPort;
    @Value("${moab.reliabilityPort}") private Integer moabReliabilityPort;
    @Value("${insight.host}") private String insightHost;
    @Value("${insight.port}") private Integer insightPort;
    @Value("${reporting.host}") private String reportingHost;
    @Value("${reporting.port}") private Integer reportingPort;
    @Value("${worker.count}") private int workerCount;

    /**
     * Set true at the start of stopListeners, before any thread is interrupted, and read through
     * isNormalShutdown.
     */
    private volatile boolean normalShutdown;

    /**
     * Single-permit semaphore created in onInit and handed out by getLastResponseSemaphore;
     * nothing in this class acquires it.
     */
    private Semaphore lastResponseSemaphore;

    /**
     * Double-checked lazy creation: the volatile field and the re-check under contextLock make
     * concurrent first callers share one ZContext, which is given a ZMQ context with one I/O
     * thread.
     */
    public ZContext getContext() {
        // Create the context if it doesn't already exist
        if (_context == null) {
            synchronized (contextLock) {
                if (_context == null) {
                    _context = new ZContext();
                    _context.setContext(ZMQ.context(1));
                }
            }
        }
        return _context;
    }

    /**
     * The unlocked null check is a fast path, and the re-check under the lock keeps two callers
     * from destroying the same context. Setting the field to null lets a later getContext build a
     * fresh one.
     */
    private void destroyContext() {
        if (_context == null) {
            return;
        }
        // Bring down the message bus
        synchronized (contextLock) {
            log.debug("Destroying context (lock acquired)");
            if (_context != null) {
                log.debug("Destroying existing context, waiting for all ZMQ sockets to close");
                try {
                    _context.destroy();
                } catch (Exception e) {
                    log.warn("Problem while closing the context (this can be safely ignored): " + e.getMessage());
                }
                _context = null;
            }
            log.debug("Context destroyed successfully");
        }
    }

    /**
     * Waits at most one second per thread, and a thread that has not exited by then is left
     * running. The calling thread is skipped so that a listener which calls closeAll does not
     * interrupt and join itself.
     */
    private void stopListeners() {
        normalShutdown = true;
        for (Thread thread : listenerThreads) {
            if (thread.isAlive() && !thread.equals(Thread.currentThread())) {
                try {
                    thread.interrupt();
                    thread.join(1000);
                } catch (Throwable t) {
                    log.trace("Caught error interrupting thread ", t);
                }
            }
        }
    }

    /**
     * Any failure here, including native library loading, is logged rather than thrown, so bean
     * creation still completes.
     */
    @PostConstruct
    public void onInit() {
        try {
            lastResponseSemaphore = new Semaphore(1);
            NativeLibraryHelper.loadLibraries();
            destroyContext(); // ensure we clean out any leftovers
            log.debug("Worker thread count: {}", workerCount);
        } catch (Throwable throwable) {
            log.error("Error initializing message bus sockets", throwable);
        }
    }

    @PreDestroy
    public void onDestroy() {
        closeAll();
        log.debug("Message queue service destroyed");
    }

    /**
     * Workers start first. Inside the try, a throw from the routing listener skips both the
     * control listener and the handled-message request.
     */
    public void initializeMessageBus() {
        startWorkers();
        try {
            //start the listener
            startListenerThread(new MoabDataRoutingListener(applicationContext, ZMQ.PULL, getSocketAddress(moabHost, moabDataPort), "MoabDataRouter", true));
            startListenerThread(new ControlProcessingListener(applicationContext, ZMQ.REP, getSocketAddress(insightHost, insightPort), "ControlProcessor", false));
            sendHandledMessageRequest();
        } catch (Throwable throwable) {
            log.error("Error initializing message bus sockets", throwable);
        }
    }

    protected void initializeConsistentSnapshots() {
    }

    /**
     * A failure starting one worker is logged and the loop moves on, so fewer than workerCount
     * workers may end up running.
     */
    private void startWorkers() {
        for (int i = 0; i < workerCount; i++) {
            try {
                String description = "MoabDataProcessor-" + i;
                startListenerThread(new MoabDataProcessingListener(applicationContext, ZMQ.PAIR, ZMQ_WORKER_LISTENER_ADDR + i, description, true));
            } catch (Throwable throwable) {
                log.error("Error initializing message bus sockets", throwable);
            }
        }
    }


    /**
     * Listeners are stopped before the context is destroyed, because destroying the context waits
     * for all its sockets to close.
     */
    public void closeAll() {
        //stop the listeners & close the upstream & downstream
        stopListeners();
        destroyContext();
    }

    public Semaphore getLastResponseSemaphore() {
        return lastResponseSemaphore;
    }

    private void sendHandledMessageRequest() {
        messageSenderService.sendReliableDeliveryMessage(reliableDeliveryService.getHandledMessageRequest());
    }

    /**
     * The readiness socket is bound before the thread starts, and recv(0) then blocks with no
     * timeout until one message arrives. This method therefore returns only after the listener has
     * signalled. The thread is recorded before it starts so stopListeners can reach it even if it
     * never signals.
     */
    private void startListenerThread(ListenerThread listenerThread) {
        ZMQ.Socket listenerThreadReadySocket = getContext().createSocket(ZMQ.PAIR);
        listenerThreadReadySocket.bind(READY_LISTENER_ADDR + listenerThread.getServerAddress());
        listenerThreads.add(listenerThread);
        listenerThread.start();
        listenerThreadReadySocket.recv(0);
        safeCloseSocket(listenerThreadReadySocket);
    }

    /**
     * A null socket is ignored, and close errors are logged at debug level only.
     */
    public void safeCloseSocket(ZMQ.Socket socket) {
        if (socket == null) {
            return;
        }
        log.debug("Closing socket: " + socket);
        try {
            _context.destroySocket(socket);
        } catch (Throwable throwable) {
            log.debug("Error closing ZMQ socket", throwable);
        }
        log.debug("Socket {} is closed", socket);
    }

    public String getControlUrl() {
        return getUrl(getAddressForConnect(getSocketAddress(insightHost, insightPort)));
    }

    public String getReliabilityUrl() {
        return getUrl(getAddressForConnect(getSocketAddress(moabHost, moabReliabilityPort)));
    }

    /**
     * Unlike the control and reliability URLs, the reporting address is not passed through
     * getAddressForConnect, so a "*" host stays as it is.
     */
    public String getReportingFrameworkUrl() {
        return getUrl(getSocketAddress(reportingHost, reportingPort));
    }

    public String getUrl(String address) {
        return String.format("tcp://%s", address);
    }

    public int getWorkerCount() {
        return workerCount;
    }

    /**
     * replace substitutes every "*" in the string, not only the leading one.
     */
    public String getAddressForConnect(String address) {
        return address.startsWith("*") ? address.replace("*", "localhost") : address;
    }

    /**
     * For example, host "*" and port 5000 give "*:5000".
     */
    private String getSocketAddress(String host, Integer port) {
        return String.format("%s:%d", host, port);
    }

    public boolean isNormalShutdown() {
        return normalShutdown;
    }

}
