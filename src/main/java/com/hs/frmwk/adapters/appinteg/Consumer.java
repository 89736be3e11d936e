package com.hs.frmwk.adapters.appinteg;

/**
 * <p>Title: Server Framework External Application Integration Framework</p>
 * <p>Description: Basic interface for consumer for various things.</p>
 */
public interface Consumer {

    // possible return codes after consuming is done
    public final static int CONSUME_SUCCEEDED   = 0;
    /**
     * These values follow bits: 3 equals MARK_ERROR|MARK_FAIL and 5 equals MARK_ERROR|MARK_KEEP.
     */
    public final static int CONSUME_MARK_ERROR  = 1;
    public final static int CONSUME_MARK_FAIL   = 2;
    public final static int CONSUME_MARK_KEEP   = 4;
    public final static int CONSUME_ERROR_FAIL  = 3;
    public final static int CONSUME_ERROR_KEEP  = 5;

    void initialize();

    int consume(ConsumeContext context, Object stuffs)
        throws AppIntegrationException;

}
