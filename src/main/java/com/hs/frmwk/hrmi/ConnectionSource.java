package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.io.Serializable;
import java.net.Socket;

/**
 * This interface provides the information related to remote side connection
 * source. Source can be tcp, multicast or message queue based.
 * Each of them has a connection source descriptor instances which is used to
 * distinguish these source at runtime. The implementation must also provide a
 * method to return the real connection source object.
 */
public interface ConnectionSource extends Serializable {
	
    /**
     * tcp based connection source descriptor
     */
    int VIA_TCP = 1;
    /**
     * multicast based connection source descriptor
     */
    int MULTICAST = 2;
    /**
     * message queue based connection source descriptor
     */
    int VIA_QUEUE = 3;
    /**
     * tcp pool based connection source descriptor
     */
    int VIA_TCP_POOL = 4;

    /**
     * memory based connection source descriptor
     */
    int VIA_MEMORY = 5;
    
    /**
     * The type constants above are implicitly public static final and are the descriptors that
     * getType returns, so each value must stay distinct. Sources can also be chained into a singly
     * linked list through getNext and setNext, and hasNext reports whether another element
     * follows. Implementations must be serializable because this interface extends Serializable.
     */
    int getId();
    /**
     * @return connection source descriptor
     */
    int getType();

    /**
     * @return true if the connection source is tcp based
     */
    boolean isViaTcp();

    /**
     * Returns a socket based connection source.
     * 
     * @return endpoint socket.
     */
    Socket getSocket();

    /**
     * Closes the endpoint connection source.
     */
    void close();

    /**
     * If the connection source is a message queue based, this method gives the
     * queue source.
     * 
     * @return message queue based connection source.
     */
    QueueSource getQueueSource();

    /**
     * Returns the underlying connection source object.
     * 
     * @return real source object.
     */
    Object getSource();
    /**
     * Returns the next Object in a List<ConnectionSource>
     * @return the next element in the List
     */
    ConnectionSource getNext();
    
    /**
     * Assigns the next element in the List<ConnectionSource>
     * @param csrc the next element
     */
    void setNext(ConnectionSource csrc);
    
    /**
     * Checks if there are additional elements in the list.
     * @return true if there are additional elements.
     */
    boolean hasNext();
    
    /**
     * Creates a copy of this ConnectionSource
     * @return a copy of this ConnectionSource
     */
    ConnectionSource cloneSource();
}
