package com.hs.frmwk.server.thread;

/**
 * A server thread that carries a description of the work it is doing until that work is released.
 */
public class ManagedThread extends Thread
{
    private String baseName;

    public ManagedThread()
    {
        super();
        this.baseName = getName();
    }

    public ManagedThread(Runnable target, String name)
    {
        super(target, name);
        this.baseName = name;
    }

    /**
     * Ends the current work: clears the access description.
     */
    public void releaseDisposables()
    {
        setName(this.baseName);
    }

    /**
     * Describes the service this thread is running; shown in the thread name until released.
     */
    public void setAccessDescription(String description)
    {
        setName(new StringBuffer(this.baseName).append(" [").append(description).append("]").toString());
    }
}
