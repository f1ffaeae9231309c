/*
 * Stores ints in an array that grows on demand. contains and remove search linearly, and size
 * counts the used entries, so slots beyond it are ignored.
 */
package com.melvitro.dto.base;

import java.io.Serializable;

/**
 * A growing list of ints without boxing.
 */
public class FastVecInt implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int[] data = new int[ 8 ];
    private int   size;

    public void add( int value )
    {
        if( size == data.length )
        {
            // When full, the capacity doubles (8 slots, then 16, then 32), and the old entries are
            // copied across.
            int[] bigger = new int[ size * 2 ];
            System.arraycopy( data, 0, bigger, 0, size );
            data = bigger;
        }
        data[ size++ ] = value;
    }

    public boolean contains( int value )
    {
        for( int i = 0; i < size; i++ )
        {
            if( data[ i ] == value )
                return true;
        }
        return false;
    }

    /**
     * Removes the first entry equal to value, if any.
     */
    public void remove( int value )
    {
        for( int i = 0; i < size; i++ )
        {
            if( data[ i ] == value )
            {
                // Shifts the later entries one slot left: with size 5 and i 1, the entries at 2 to
                // 4 move down to 1 to 3.
                System.arraycopy( data, i + 1, data, i, size - i - 1 );
                size--;
                return;
            }
        }
    }

    public int size()
    {
        return size;
    }
}
