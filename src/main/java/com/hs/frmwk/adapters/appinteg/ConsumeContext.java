package com.hs.frmwk.adapters.appinteg;

/**
 * <p>Title: Server Framework External Application Integration Framework</p>
 * <p>Description: The basic interface for context object that the consumer can use.</p>
 */
public interface ConsumeContext {

    /**
     * Key/value holder passed to consume; BeanShell scripts see it as consumeContext.
     */
    void set(String key, Object value);
    Object get(String key);

}
