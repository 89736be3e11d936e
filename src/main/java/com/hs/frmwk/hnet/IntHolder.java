/*
 * Wraps a mutable int that crosses the HNet stream as exactly four bytes produced and parsed by
 * NumberUtils. The inc and dec methods change the held value in place and return the new value, so
 * one holder can act as a counter. HNetMarshalArrayList reads its item count through this class,
 * which ties that list's 4-byte count header to this format.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class IntHolder implements HNetMarshal
{
    //static
    static Logger logger=Logger.getLogger(IntHolder.class);

    //fields
    private int value=0;

    public IntHolder()
    {
    }

    public IntHolder(int value)
    {
        this.value=value;
    }

    public void setValue(int value)
    {
        this.value=value;
    }

    public int getValue()
    {
        return value;
    }

    public int inc(){
        return ++value;
    }

    /**
     * Adds n, which may be negative; overflow wraps as Java int arithmetic does, so
     * Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
     */
    public int inc(int n){
        value+=n;

        return value;
    }

    public int dec(){
        return --value;
    }

    public int dec(int n){
        value-=n;

        return value;
    }

    public void marshal(OutputStream out)
    {
        try
        {
            out.write(NumberUtils.toBase256Number(value,4));
        }
        catch(IOException e)
        {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,"IOException during sending int parameter",e);
        }
    }

    public void unmarshal(InputStream in)
    {
        try
        {
            byte[] bytes=new byte[4];
            int readLen=IOUtils.read(in,bytes,0,4);

            // A short read of fewer than 4 bytes fails before value is assigned, so the previous
            // value is kept.
            if(readLen != 4)
            {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,"Cannot receive int parameter.");
            }

            value=NumberUtils.toDecimalNumber(bytes);
        }
        catch(IOException e)
        {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,"IOException during receiving int parameter",e);
        }
    }


    public int getByteLength()
    {
        // Byte length and capacity are both fixed at 4 because every int uses the same width.
        return 4;
    }

    public void setCapacity(int capacity){}

    public int getCapacity()
    {
        return 4;
    }

    public String toString(){

        StringBuffer sb=new StringBuffer(super.toString()).append(" [").append(getValue()).append("]");
        return sb.toString();
    }
}
