/*
 * Supplies new HNetMarshal items that HNetMarshalArrayList adds to fill itself before
 * unmarshaling.
 */
package com.hs.frmwk.hnet;

public interface HNetMarshalFactory {
    public HNetMarshal getInstance();
}
