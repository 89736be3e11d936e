/*
 * Wraps a long that crosses the HNet stream as a fixed eight-byte field, written by
 * NumberUtils.toBase256Number and read back by NumberUtils.toDecimalNumberLong. Unlike IntHolder
 * it offers no increment helpers, only get and set, and getByteLength and getCapacity both report
 * the fixed width of 8.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class LongHolder implements HNetMarshal
{
    //static
    static Logger logger=Logger.getLogger(LongHolder.class);

    //fields
    private long value=0;

    public LongHolder()
    {
    }

    public LongHolder(long value)
    {
        this.value=value;
    }

    public void setValue(long value)
    {
        this.value=value;
    }

    public long getValue()
    {
        return value;
    }

    public void marshal(OutputStream out)
    {
        try
        {
            //Marshal as 8-byte long.
            out.write(NumberUtils.toBase256Number(value,8));
        }
        catch(IOException e)
        {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,"IOException during sending long parameter",e);
        }
    }

    public void unmarshal(InputStream in)
    {
        try
        {
            byte[] bytes=new byte[8];
            int readLen=IOUtils.read(in,bytes,0,8);

            // Any count but 8 raises a receive failure before value is touched, so a failed read
            // leaves the previous value.
            if(readLen != 8)
            {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,"Cannot receive long parameter.");
            }

            // Decoded with the long-returning helper to match the eight-byte field written by
            // marshal.
            value=NumberUtils.toDecimalNumberLong(bytes);
        }
        catch(IOException e)
        {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,"IOException during receiving long parameter",e);
        }
    }


    public int getByteLength()
    {
        // Fixed at 8 whatever the value, so n LongHolders add 8n bytes to an
        // HNetMarshalArrayList's byteLength.
        return 8;
    }

    public void setCapacity(int capacity){}

    public int getCapacity()
    {
        return 8;
    }

    public String toString(){

        // Prints Object's default class-and-hash text followed by the value in brackets, ending
        // for example in " [42]".
        StringBuffer sb=new StringBuffer(super.toString()).append(" [").append(getValue()).append("]");
        return sb.toString();
    }
}
