/*
 * Holds one entry made of an auto-numbered index, a long, an optional string and a list of gc
 * items, and converts it to and from a binary stream. The DataInput constructor and a(DataOutput)
 * use the same field order, so what one writes the other can read back. equals and hashCode cover
 * all four fields.
 */
package com.flurry.android;

import android.text.TextUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class cw
{

    cw(long l, String s)
    {
        // Each new entry takes the next value of the shared counter eV, which starts at 1; entries
        // read from a stream keep their stored index instead.
        eW = eV++;
        eX = l;
        eY = s;
        eZ = new ArrayList();
    }

    cw(DataInput datainput)
        throws IOException
    {
        eW = datainput.readInt();
        eX = datainput.readLong();
        String s = datainput.readUTF();
        String s1;
        // An empty string stands for null in the stream, so both null and "" come back as null.
        if(s.equals(""))
        {
            s1 = null;
        } else
        {
            s1 = s;
        }
        eY = s1;
        eZ = new ArrayList();
        short word0 = datainput.readShort();
        for(int i = 0; i < word0; i++)
        {
            eZ.add(new gc(datainput));
        }

    }

    final void a(gc adframe)
    {
        eZ.add(adframe);
    }

    final void a(DataOutput dataoutput)
        throws IOException
    {
        dataoutput.writeInt(eW);
        dataoutput.writeLong(eX);
        String s = eY;
        if(s == null)
        {
            s = "";
        }
        dataoutput.writeUTF(s);
        // writeShort keeps only the low 16 bits, so item counts round-trip correctly only up to
        // 32767.
        dataoutput.writeShort(eZ.size());
        for(Iterator iterator = eZ.iterator(); iterator.hasNext(); ((gc)iterator.next()).a(dataoutput));
    }

    final int getIndex()
    {
        return eW;
    }

    final String aA()
    {
        return eY;
    }

    final long aB()
    {
        return eX;
    }

    /**
     * Returns the live list, so changes made by the caller alter this entry and its equality.
     */
    final List aC()
    {
        return eZ;
    }

    public final boolean equals(Object obj)
    {
        boolean flag;
        if(this == obj)
        {
            flag = true;
        } else
        if(!(obj instanceof cw))
        {
            flag = false;
        } else
        {
            cw adlogentry = (cw)obj;
            if(eW != adlogentry.eW || eX != adlogentry.eX || !TextUtils.equals(eY, adlogentry.eY))
            {
                flag = false;
            } else
            {
                List list = eZ;
                List list1 = adlogentry.eZ;
                if(list != list1)
                {
                    if(list != null && list.equals(list1))
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                } else
                {
                    flag = true;
                }
            }
        }
        return flag;
    }

    public final int hashCode()
    {
        // The parts are merged with bitwise OR. For example, eW 2 and eX 4 give 2|17 = 19, then
        // 19|4 = 23.
        long l = eW | 17;
        int i = (int)(l | eX);
        String s = eY;
        int j;
        if(s != null)
        {
            j = s.hashCode() | i;
        } else
        {
            j = i;
        }
        List list = eZ;
        if(list != null)
        {
            j |= list.hashCode();
        }
        return j;
    }

    private final int eW;
    private final String eY;
    private final long eX;

    private List eZ;
    private static int eV = 1;
}
