/*
 * Handles control requests one at a time. Each raw message is decrypted and passed to the message
 * processor while the shared last-response semaphore is held, and the processor's answer is
 * encrypted and sent back on the listener socket.
 */
package com.vallenix.insight.zmq.listener;

import com.vallenix.insight.logging.ErrorLogger;

import java.io.IOException;
import java.security.InvalidKeyException;

import org.springframework.context.ApplicationContext;

public class ControlProcessingListener extends ListenerThread {

    public ControlProcessingListener(ApplicationContext ctx, int socketType,
            String serverAddress, String description, Boolean daemon) {
        super(ctx, socketType, serverAddress, description, daemon);
    }

    @Override
    protected void process(String rawContent) throws InterruptedException, IOException {
        String plainText = decrypt(rawContent);

        log.trace("Routing synchronously");

        String response = "";
        // Records whether a permit was taken, so the finally block releases only a permit this
        // call holds; an interrupted acquire must not release one.
        boolean acquired = false;

        try {
            service.getLastResponseSemaphore().acquire();
            acquired = true;

            String plainTextResponse = messageProcessorService.processControlMessage(plainText);
            response = securityService.encryptMessage(plainTextResponse);

        } catch (InterruptedException e) {
            ErrorLogger.log.error("Failed to acquire semaphore; current thread is being interrupted already");
            ErrorLogger.log.debug("Full stack trace:", e);

        } catch (InvalidKeyException e) {
            ErrorLogger.log.error("Failed to encrypt the message", e);

        } catch (Throwable throwable) {
            ErrorLogger.log.error("Error processing control message " + plainText, throwable);
        } finally {
            // A reply goes out on every path; when processing or encrypting fails, or the acquire
            // is interrupted, it is the empty string.
            listenerSocket.send(response);
            if (acquired) {
                service.getLastResponseSemaphore().release();
            }
        }
    }
}
