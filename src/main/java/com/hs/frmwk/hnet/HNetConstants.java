package com.hs.frmwk.hnet;

/**
 * Shared keys and limits. BUFFER_LEN caps the chunk size ByteArrayHolder uses when reading an
 * array of variable size. The three command marks are sent as the fifth byte of a command id by
 * CommandIdHolder, which starts with SYNC_COMMAND_MARK. The temp file prefix and suffix, the URI
 * prefixes and the multicast names are plain strings here; nothing shown parses them.
 */
public interface HNetConstants {

    /**
     * HNetTransportFactory's property key
     */

    public static final String TRANSPORT_FACTORY_PROP_KEY =
            "com.hs.frmwk.hnet.transport.HNetTransportFactory";

    /**
     * HNetTransport's property key
     */

    public static final String TRANSPORT_PROP_KEY =
            "com.hs.frmwk.hnet.transport.HNetTransport";

    /**
     * Prefix of temp file.
     */

    public static final String TEMP_FILE_PREFIX = "_hnet";

    /**
     * Suffix of temp file.
     */

    public static final String TEMP_FILE_SUFFIX = ".tmp";

    /**
     * Length of buffer
     */

    public static final int BUFFER_LEN = 4096;

    /**
     * Command mark of a synchronous HNet message.
     */

    public static final byte SYNC_COMMAND_MARK = 0x00;

    /**
     * Command mark of an asynchronous HNet message.
     */

    public static final byte ASYNC_COMMAND_MARK = 0x01;

    /**
     * Command mark of an HNet message for multicasting.
     */

    public static final byte MULTICAST_MARK = 0x02;

    /**
     * Protocol of  multicast HNet message.
     */

    public static final String MULTICAST_HNET_MSG_URI_PREFIX = "hnm://";

    /**
     * Protocol of  multicast HNet file.
     */

    public static final String MULTICAST_HNET_FILE_URI_PREFIX = "hnf://";

    /**
     * Property key of the multicast working dir
     */

    public static final String MULTICAST_DIR_PATH = "multicast.dir";

    /**
     * Multicast HNet message's prefix
     */

    public static final String MULTICAST_MSG_PREFIX = "hnm";

    /**
     * Multicast "out" queue dir.
     */

    public static final String MULTICAST_OUT = "out";

    /**
     * Multicast "in" queue dir.
     */

    public static final String MULTICAST_IN = "in";


    /**
     * Multicast postfix name of  attachment dir.
     */

    public static final String MULTICAST_ATT_DIR_POSTFIX = ".d";


    /**
     *  HNet multicast Out queue name
     */

    public static final String MULTICAST_OUT_QUEUE =
            "multicast.out.queue";

    /**
     *  HNet multicast In queue name
     */

    public static final String MULTICAST_IN_QUEUE =
            "multicast.in.queue";

    /**
     *  Servers connected with "sync" mode.
     */

    public static final String MULTICAST_SYNC_CONNS =
            "multicast.sync.conns";


    /**
     *  Servers connected with "async" mode.
     */

    public static final String MULTICAST_ASYNC_CONNS =
            "multicast.async.conns";

}
