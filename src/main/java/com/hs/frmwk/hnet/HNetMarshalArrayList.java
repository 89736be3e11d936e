package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A list whose elements must all implement HNetMarshal. It keeps byteLength as the running sum of
 * the elements' getByteLength() values, so every add, remove and set path has to adjust it.
 */
public class HNetMarshalArrayList extends ArrayList implements HNetMarshal
{
    //static
    static Logger logger=Logger.getLogger(HNetMarshalArrayList.class);

    //fields
    private int byteLength=0;
    private int itemCount=0;
    private HNetMarshalFactory itemFactory=null;
    private boolean itemCountUnmarshaled=false;
    private boolean itemCountMarshalAsShort=false;

    /**
     * An array list of objects which are instantiated from HNetMarshal
     * interface. It is assumed that adding Integer's, String's, regular
     * primitive types into this array list is impossible.
     */
    public HNetMarshalArrayList()
    {
        super();
    }

    /**
     * The list is sized up front, then filled through the overridden addAll so byteLength is
     * counted. Elements that are not HNetMarshal are skipped without an error.
     */
    public HNetMarshalArrayList(Collection c)
    {
        super(c.size());
        addAll(c);
    }

    public HNetMarshalArrayList(int initialCapacity)
    {
        super(initialCapacity);
    }

    public void setItemFactory(HNetMarshalFactory itemFactory)
    {
        this.itemFactory=itemFactory;
    }

    public HNetMarshalFactory getItemFactory()
    {
        return itemFactory;
    }

    public int getItemCount()
    {
        return itemCount;
    }

    /**Sets the item count marshals as short. That means the lenght header will be just short.*/
    public void setItemCountMarshalAsShort(boolean itemCountMarshalAsShort)
    {
        this.itemCountMarshalAsShort=itemCountMarshalAsShort;
    }

    public boolean getItemCountMarshalAsShort()
    {
        return itemCountMarshalAsShort;
    }

    /**
     * Writes a 2- or 4-byte count header, then each element in list order. The receiver must use
     * the same setItemCountMarshalAsShort setting or the header width will not match.
     */
    public void marshal(OutputStream out)
    {
        // The count always comes from the current size, so getItemCount() reports what was last
        // sent or read.
        itemCount=super.size();

        try
        {
            //send its size
            if(itemCountMarshalAsShort){
                out.write(NumberUtils.toBase256Number(itemCount,2));
            }
            else{
                out.write(NumberUtils.toBase256Number(itemCount,4));
            }
        }
        catch(Exception e)
        {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,"IOException during sending hnetFileArrayList parameter",e);
        }

        //send the content
        Iterator it=super.iterator();

        while(it.hasNext())
        {
            HNetMarshal hm=(HNetMarshal)it.next();

            hm.marshal(out);
        }
    }

    /**
     * Reads a 4-byte count ahead of unmarshal(), for example to size the list before its contents
     * arrive.
     */
    public int unmarshalItemCount(InputStream in){
        
        IntHolder itemCountHolder=new IntHolder();
        itemCountHolder.unmarshal(in);
        
        itemCount=itemCountHolder.getValue();
        itemCountUnmarshaled=true;
        
        return itemCount;
    }

    public int unmarshalItemCountAsShort(InputStream in){
        
        ShortHolder itemCountHolder=new ShortHolder();
        itemCountHolder.unmarshal(in);
        
        itemCount=itemCountHolder.getValue();
        itemCountUnmarshaled=true;
        
        return itemCount;
    }

    /**
     * Since unmarshaling each element in the array also has an header, total
     * length of the received bytes cannot be found at the header something like
     * in HNetFile, HNetArg, HNetFileList. So the responsibility are broken down
     * to each HNetMarshal object
     */
    public void unmarshal(InputStream in)
    {   
        if(!itemCountUnmarshaled){
            
            //without an item factory the item count must have been read beforehand
            if(null==itemFactory){
                throw new RuntimeException("unmarshalItemCount() has to be called before calling unmarshal()!");
            }
            
            if(itemCountMarshalAsShort){
                unmarshalItemCountAsShort(in);
            }
            else{
                unmarshalItemCount(in);
            }
        }
                        
        //does the collection's size need to fixed?
        if(itemCount != super.size()){
            
            //the lengths are not equal and it is not possible to grow
            if(null==itemFactory){
                throw new RuntimeException("Please add proper counts of HNetMarshal elements!");
            }
            
            //so fix the size using the factory
            this.clear();
            
            for(int i=0; i!=itemCount; i++){
                this.add(itemFactory.getInstance());
            }    
        }

        //receive each item
        Iterator it=super.iterator();

        while(it.hasNext())
        {
            HNetMarshal hm=(HNetMarshal)it.next();

            hm.unmarshal(in);
        }
    }

    /**
     * Capacity is not used. The list reports -1, as variable-length HNetUrl does.
     */
    public void setCapacity(int capacity){}

    public int getCapacity()
    {
        return -1;
    }

    /**
     * Includes the header width. For example, two IntHolders with a short header give 4+4+2 = 10.
     */
    public int getByteLength()
    {
        return byteLength+((itemCountMarshalAsShort)?2:4);
    }

    /**
     * Any element that is not HNetMarshal is rejected with a RuntimeException, so the list stays
     * homogeneous.
     */
    public void add(int index,Object element)
    {
        if(element instanceof HNetMarshal)
        {
            super.add(index,element);

            HNetMarshal hm=(HNetMarshal)element;

            byteLength+=hm.getByteLength();
        }
        else
        {
            throw new RuntimeException("Cannot add an object which is not an HNetMarshal!");
        }
    }

    public boolean add(Object o)
    {
        if(o instanceof HNetMarshal)
        {
            HNetMarshal hm=(HNetMarshal)o;

            byteLength+=hm.getByteLength();

            return super.add(o);
        }
        else
        {
            throw new RuntimeException("Cannot add an object which is not an HNetMarshal!");
        }
    }

    /**
     * Elements that are not HNetMarshal are skipped and the rest are still added. The result is
     * false if any element was skipped.
     */
    public boolean addAll(Collection c){
        boolean anyFailed=false;
        Iterator it=c.iterator();

        while(it.hasNext()){

            try{
                HNetMarshal hm=(HNetMarshal)it.next();

                if(!super.add(hm)){
                    anyFailed=true;
                }
                else{
                    byteLength+=hm.getByteLength();
                }
            }
            catch(Exception e){
                anyFailed=true;
            }
        }

        return !anyFailed;
    }

    /**
     * offset keeps the accepted elements contiguous and in order starting at index. Rejected
     * elements do not consume a slot.
     */
    public boolean addAll(int index,Collection c){
        boolean anyFailed=false;
        Iterator it=c.iterator();
        int offset=0;

        while(it.hasNext()){

            try{
                HNetMarshal hm=(HNetMarshal)it.next();

                super.add(index+offset,hm);
                offset++;
                byteLength+=hm.getByteLength();
            }
            catch(Exception e){
                anyFailed=true;
            }
        }

        return !anyFailed;
    }

    public void clear(){
        super.clear();

        byteLength=0;
    }

    /**
     * Each element's length is read again at removal and subtracted from byteLength.
     */
    public Object remove(int index){
        HNetMarshal rhm=(HNetMarshal)super.remove(index);

        byteLength-=rhm.getByteLength();

        return rhm;
    }

    public boolean remove(Object o){
        HNetMarshal rhm=(HNetMarshal)o;

        boolean removed=super.remove(rhm);

        if(removed){
            byteLength-=rhm.getByteLength();
        }

        return removed;
    }

    /**
     * Only the first equal element is removed per entry of c. The result is false if any entry was
     * missing or not HNetMarshal.
     */
    public boolean removeAll(Collection c){

        boolean anyFailed=false;
        Iterator it=c.iterator();

        while(it.hasNext()){

            try{
                HNetMarshal rhm=(HNetMarshal)it.next();

                if(!super.remove(rhm)){
                    anyFailed=true;
                }
                else{
                    byteLength-=rhm.getByteLength();
                }
            }
            catch(Exception e){
                anyFailed=true;
            }
        }

        return !anyFailed;
    }

    /**
     * Membership is decided by c.contains, that is, by equals, rather than by identity.
     */
    public boolean retainAll(Collection c){
        boolean anyFailed=false;
        //iterate over a copy so that removing from this list does not break the iteration
        Iterator it=new ArrayList(this).iterator();

        while(it.hasNext()){

            try{
                HNetMarshal hm=(HNetMarshal)it.next();

                if(!c.contains(hm)){

                    if(!super.remove(hm)){
                        anyFailed=true;
                    }
                    else{
                        byteLength-=hm.getByteLength();
                    }
                }
            }
            catch(Exception e){
                anyFailed=true;
            }
        }

        return !anyFailed;
    }

    /**
     * The casts run before the list is changed, so passing a non-HNetMarshal leaves both the list
     * and byteLength untouched.
     */
    public Object set(int index,Object element){
        HNetMarshal nhm=(HNetMarshal)element;

        HNetMarshal ohm=(HNetMarshal)super.set(index,nhm);

        //decrease old element's byte length from this
        byteLength-=ohm.getByteLength();

        //increase byte length with the new element's byte length
        byteLength+=nhm.getByteLength();

        return ohm;
    }
}
