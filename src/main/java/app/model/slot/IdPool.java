/*
 * Models an id pool whose free ids are computed from capacity and the used set.
 */
package app.model.slot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

public final class IdPool {

    public String name;
    public boolean locked = false;
    public int capacity = 0;
    public int offset = 0;
    public TreeSet<Integer> used = new TreeSet<Integer>();

    public HashSet<String> tags = new HashSet<String>();


    /**
     * Scans 1 up to capacity minus one, keeping ids not in used: capacity 5 with used {2} gives
     * [1, 3, 4], and capacity 1 or less gives an empty list.
     */
    public final ArrayList<Integer> getAvailableIds()
    {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        int end = capacity;
        for( int i = 1; i < end; i++ )
        {
            if( !used.contains( i ))
            {
                ret.add( i );
            }
        }
        return ret;
    }
}
