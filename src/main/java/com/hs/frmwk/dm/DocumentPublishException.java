package com.hs.frmwk.dm;

public class DocumentPublishException extends Exception {
	/**
	 * Stays 0 unless set by the two-argument constructor or setFaultCode. It can change after
	 * construction.
	 */
	private int faultCode = 0;
	
	/**
	 * Constructs one exception.
	 *
	 */
	public DocumentPublishException() {
		super();
	}

	/**
	 * Constructs one exception with one message.
	 *
	 */
	public DocumentPublishException(String message) {
		super(message);
	}

	/**
	 * Constructs one exception with one message and one fault code.
	 *
	 */
	public DocumentPublishException(String message, int faultCode) {
		super(message);
		this.faultCode = faultCode;
	}

	 /**
     * Sets fault code.
     * 
     * @param faultCode
     */
    public void setFaultCode(int faultCode) {
        this.faultCode = faultCode;
    }

    /**
     * Gets fault code.
     * 
     * @return the fault code.
     */
    public int getFaultCode() {
        return faultCode;
    }
}
