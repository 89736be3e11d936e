/*
 * Carries a string over the HNet stream as a 4-byte length header followed by the string's bytes
 * in the platform default charset. marshal writes that form, unmarshal reads it back into value,
 * and getByteLength reports the same total so a containing HNetMarshalArrayList can sum sizes. The
 * attached HNetFile is held only in memory and takes no part in marshaling or equality.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetUrl implements HNetMarshal
{
    //static
    static Logger logger=Logger.getLogger(HNetUrl.class);

    //fields
    private String value=null;
    private HNetFile file=null;

    public HNetUrl()
    {
    }

    public HNetUrl(String value)
    {
        this.value=value;
    }

    public void setValue(String value)
    {
        this.value=value;
    }

    public String getValue()
    {
        return value;
    }

     public void setFile(HNetFile file)
    {
        this.file=file;
    }

    public HNetFile getFile()
    {
        return file;
    }

    public boolean equals(Object o){
        boolean same=false;

        if(o instanceof HNetUrl){
            HNetUrl other=(HNetUrl)o;

            // Equality depends only on value; two instances with null values are equal, and file
            // is ignored.
            same=(null==other.value)?(null==this.value):other.value.equals(this.value);
        }

        return same;
    }

    /**Writes a 4-byte length header followed by the value bytes.*/
    public void marshal(OutputStream out){

        try{
            //send this Url
            if(null!=value){

                // getBytes uses the default charset, so the header counts bytes, not characters; a
                // 3-character string whose characters each encode to 2 bytes is sent with length
                // 6.
                byte[] valueBytes=value.getBytes();
                int valueByteLen=valueBytes.length;
                byte[] lenBytes=NumberUtils.toBase256Number(valueByteLen,4);

                out.write(lenBytes,0,4);
                out.write(valueBytes,0,valueByteLen);
            }
            else{
                // A null value is sent as a zero length with no body, so after unmarshal it comes
                // back as an empty string rather than null.
                byte[] lenBytes=NumberUtils.toBase256Number(0,4);

                out.write(lenBytes,0,4);
            }
        }
        catch(Exception e){
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,"Cannot send hneturl parameter.");
        }
    }

    public void unmarshal(InputStream in)
    {
        if(logger.isDebugEnabled()){
            logger.debug("HNetUrl unmarshal starts...");
        }

        try
        {
            byte[] lenBytes=new byte[4];
            int readLen=IOUtils.read(in,lenBytes,0,4);

            // Any count other than 4 means the header was cut short and is reported as a receive
            // failure.
            if(readLen != 4)
            {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,"Cannot receive hneturl parameter.");
            }

            if(logger.isDebugEnabled()){
                logger.debug("readLen: "+readLen);
            }

            //compute valueLen
            int valueByteLen=NumberUtils.toDecimalNumber(lenBytes);

            if(logger.isDebugEnabled()){
                logger.debug("valueByteLen: "+valueByteLen);
            }

            // The decoded header sizes the body buffer directly.
            byte[] strBytes=new byte[valueByteLen];

            
            readLen=IOUtils.read(in,strBytes,0,valueByteLen);

            // Guards against a stream that ends before the announced number of bytes.
            if(readLen != valueByteLen)
            {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,"Cannot receive hneturl parameter.");
            }

            // Decodes with the default charset, so the text matches what marshal sent only when
            // both ends use the same charset.
            value=new String(strBytes,0,valueByteLen);

            if(logger.isDebugEnabled()){
                logger.debug("value: "+value);
            }
        }
        catch(IOException e)
        {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,"IOException during receiving hneturl parameter",e);
        }
    }

    public int getByteLength(){
        int len=0;

        // Mirrors marshal: 4 header bytes plus the encoded value, so "abc" in a single-byte
        // charset gives 7, and a null value gives 4.
        len+=4;//size info

        if(null!=value){
            len+=value.getBytes().length;
        }

        return len;
    }

    public void setCapacity(int capacity)
    {
    }

    public int getCapacity()
    {
        // -1 marks no fixed capacity; setCapacity ignores its argument.
        return -1;
    }

    public String toString(){

        StringBuffer sb=new StringBuffer(super.toString()).append(" ["+value+"]");

        return sb.toString();
    }
}
