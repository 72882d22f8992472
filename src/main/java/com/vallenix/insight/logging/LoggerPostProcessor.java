package com.vallenix.insight.logging;

import java.lang.reflect.Field;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Sets every field annotated with {@link Log}, inherited ones included, to the logger of the bean's class
 * before the bean's init methods run.
 */
public class LoggerPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(final Object bean, String beanName) {
        ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {
            @Override
            public void doWith(Field field) throws IllegalAccessException {
                if (field.isAnnotationPresent(Log.class)) {
                    ReflectionUtils.makeAccessible(field);
                    field.set(bean, LoggerFactory.getLogger(bean.getClass()));
                }
            }
        });
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        return bean;
    }
}
