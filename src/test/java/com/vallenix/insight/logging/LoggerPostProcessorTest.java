/*
 * Calls LoggerPostProcessor directly as a bean post-processor. It checks that every @Log field,
 * including one inherited from a superclass, gets a logger named after the bean's runtime class,
 * and that unannotated Logger fields stay null.
 */
package com.vallenix.insight.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.slf4j.Logger;

public class LoggerPostProcessorTest {

    static class Base {
        @Log
        Logger inherited;
        Logger notAnnotated;
    }

    static class Bean extends Base {
        @Log
        private Logger own;
    }

    @Test
    public void setsOwnAndInheritedLogFieldsToTheLoggerOfTheBeansClass() {
        Bean bean = (Bean) new LoggerPostProcessor().postProcessBeforeInitialization(new Bean(), "bean");

        assertEquals(Bean.class.getName(), bean.own.getName());
        // The inherited field is named after Bean, the runtime class, not after Base, which
        // declares it.
        assertEquals(Bean.class.getName(), bean.inherited.getName());
        assertNull(bean.notAnnotated);
    }
}
