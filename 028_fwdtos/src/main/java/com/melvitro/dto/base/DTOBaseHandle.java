/*
 * Holds the storage description of one DTO type and turns a DTO's values into prepared INSERT,
 * UPDATE and DELETE statements on its table. The constructor copies the field definitions and
 * collects a foreign key entry for each field that names a foreign DTO. Primary key slots come in
 * as pkIndexes. A values array is read by each field's own slot index, not by its position in
 * fields, which is why getField searches by index. Subclasses supply the write operations and the
 * factories. tmpReturnFields is per-handle state that narrows getReturnFields; this class only
 * ever adds to it.
 */
package com.melvitro.dto.base;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.db.DBConnect;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Describes how one DTO type is stored: its table, its field definitions (slot index, column,
 * type), its primary and foreign keys. It builds the SQL that writes a DTO; the generated
 * subclass drives insert, update and delete.
 */
public abstract class DTOBaseHandle implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected DtoBase                 dto;
    /**
     * Slot indexes of the primary key fields, in the order they appear in the WHERE clauses built
     * below.
     */
    protected int[]                   pKIndexes;
    /**
     * Gets one entry per field whose definition names a foreign DTO.
     */
    protected Vector<ForeignHolder>   vecForeign = new Vector<ForeignHolder>();

    private final String        dtoName;
    private final String        javaPackage;
    private final String        tableName;
    private final String        description;
    private final int           dtoDictIndex;
    private final DTOFieldDef[] fields;
    /**
     * Field indexes chosen through addToTmpReturnFields; while it is empty, every field is
     * returned.
     */
    private final FastVecInt    tmpReturnFields = new FastVecInt();

    public DTOBaseHandle( String dtoName, String javaPackage, String tableName, String description, int dtoDictIndex,
                          Object[] fieldDefs, int[] pkIndexes )
    {
        this.dtoName = dtoName;
        this.javaPackage = javaPackage;
        this.tableName = tableName;
        this.description = description;
        this.dtoDictIndex = dtoDictIndex;
        this.pKIndexes = pkIndexes;
        fields = new DTOFieldDef[ fieldDefs.length ];
        for( int i = 0; i < fieldDefs.length; i++ )
        {
            // Each definition must be a DTOFieldDef, or the cast throws ClassCastException.
            fields[ i ] = (DTOFieldDef)fieldDefs[ i ];
            // A null or empty foreign DTO name marks an ordinary field. Otherwise the holder
            // records this field's slot, the parent DTO's name, its key slot and its dictionary
            // index.
            if( fields[ i ].getForeignDtoName() != null && fields[ i ].getForeignDtoName().length() > 0 )
                vecForeign.add( new ForeignHolder( fields[ i ].getIndex(), fields[ i ].getForeignDtoName(),
                        fields[ i ].getForeignIndex(), (short)fields[ i ].getForeignDtoDictIndex() ) );
        }
    }

    public abstract DTOBaseHandle getNewHandle();

    public abstract DtoBase getNewDto() throws Exception;

    public abstract int insert( DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles ) throws Exception;

    public abstract int insertOrUpdate( DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles ) throws Exception;

    public abstract int _insert( DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles, HashMap<String, DtoBase> map ) throws Exception;

    public abstract int _insertOrUpdate( DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles, HashMap<String, DtoBase> map ) throws Exception;

    public abstract int updateWithPk( DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles ) throws Exception;

    public abstract int deleteWithPk( DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles ) throws Exception;

    public String getDtoName()
    {
        return dtoName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public int getDtoDictIndex()
    {
        return dtoDictIndex;
    }

    public DTOFieldDef[] getFields()
    {
        return fields;
    }

    public Vector<ForeignHolder> getForeignHolders()
    {
        return vecForeign;
    }

    public DTOFieldDef getField( int index )
    {
        // Matches on the field's own index rather than its array position, so the lookup works
        // whatever order the definitions were passed in.
        for( DTOFieldDef field : fields )
        {
            if( field.getIndex() == index )
                return field;
        }
        throw new IllegalArgumentException( "Unknown field index " + index + " of " + dtoName );
    }

    /**
     * Restricts the fields a fetch through this handle returns to those added; without any, all
     * fields are returned.
     */
    public void addToTmpReturnFields( int index ) throws Exception
    {
        // Called only for its check: an unknown index throws here, before anything is stored.
        getField( index );
        // Duplicates are dropped, so adding index 3 twice keeps a single entry.
        if( !tmpReturnFields.contains( index ) )
            tmpReturnFields.add( index );
    }

    public DTOFieldDef[] getReturnFields()
    {
        if( tmpReturnFields.size() == 0 )
            return fields;
        Vector<DTOFieldDef> returnFields = new Vector<DTOFieldDef>();
        // The result follows the order of fields, not the order of the adds: after adding 5 and
        // then 2, field 2 comes first.
        for( DTOFieldDef field : fields )
        {
            if( tmpReturnFields.contains( field.getIndex() ) )
                returnFields.add( field );
        }
        return returnFields.toArray( new DTOFieldDef[ returnFields.size() ] );
    }

    public PreparedStatement createInsertSql( DBConnect dbconn, Object[] values, DTOFieldDef[] fieldDefs ) throws SQLException
    {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // Builds the column list and the same number of placeholders in one pass. For columns A
        // and B on table T this gives INSERT INTO T (A, B) VALUES (?, ?).
        for( DTOFieldDef field : fieldDefs )
        {
            columns.append( columns.length() > 0 ? ", " : "" ).append( field.getColumn() );
            marks.append( marks.length() > 0 ? ", ?" : "?" );
        }
        PreparedStatement ps = dbconn.prepareStatement( "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + marks + ")" );
        // Parameter positions are 1-based and follow fieldDefs, while each value is taken from
        // that field's own slot.
        for( int i = 0; i < fieldDefs.length; i++ )
            dbconn.setValue( ps, i + 1, values[ fieldDefs[ i ].getIndex() ], fieldDefs[ i ] );
        return ps;
    }

    /**
     * Sets the fields flagged in modifiedFields, in the row of the DTO's primary key.
     */
    public PreparedStatement createUpdateSql( DBConnect dbconn, Object[] values, DTOFieldDef[] fieldDefs, byte[] modifiedFields ) throws SQLException
    {
        Vector<DTOFieldDef> set = new Vector<DTOFieldDef>();
        StringBuilder sql = new StringBuilder( "UPDATE " ).append( tableName ).append( " SET " );
        for( DTOFieldDef field : fieldDefs )
        {
            // modifiedFields is indexed by slot, like values, so it must be longer than the
            // largest field index.
            if( modifiedFields[ field.getIndex() ] != 0 )
            {
                sql.append( set.isEmpty() ? "" : ", " ).append( field.getColumn() ).append( " = ?" );
                set.add( field );
            }
        }
        // SET fields are collected first and key fields after them, which keeps bind order equal
        // to placeholder order. With A modified and key K, the SQL is UPDATE T SET A = ? WHERE K =
        // ?, binding A at 1 and K at 2.
        set.addAll( appendPkCondition( sql ) );
        PreparedStatement ps = dbconn.prepareStatement( sql.toString() );
        for( int i = 0; i < set.size(); i++ )
            dbconn.setValue( ps, i + 1, values[ set.get( i ).getIndex() ], set.get( i ) );
        return ps;
    }

    public PreparedStatement createDeleteSql( DBConnect dbconn, Object[] values, DTOFieldDef[] fieldDefs ) throws SQLException
    {
        StringBuilder sql = new StringBuilder( "DELETE FROM " ).append( tableName );
        // The key fields returned give the bind order for the WHERE placeholders.
        Vector<DTOFieldDef> keys = appendPkCondition( sql );
        PreparedStatement ps = dbconn.prepareStatement( sql.toString() );
        for( int i = 0; i < keys.size(); i++ )
            dbconn.setValue( ps, i + 1, values[ keys.get( i ).getIndex() ], keys.get( i ) );
        return ps;
    }

    private Vector<DTOFieldDef> appendPkCondition( StringBuilder sql )
    {
        Vector<DTOFieldDef> keys = new Vector<DTOFieldDef>();
        for( int i = 0; i < pKIndexes.length; i++ )
        {
            // getField throws IllegalArgumentException when a key slot has no field definition.
            keys.add( getField( pKIndexes[ i ] ) );
            // The first key opens the WHERE clause and each later key is joined with AND, giving
            // for example WHERE K1 = ? AND K2 = ?.
            sql.append( i == 0 ? " WHERE " : " AND " ).append( keys.get( i ).getColumn() ).append( " = ?" );
        }
        return keys;
    }

    /**
     * @return true if the primary keys (as registered in the DtoKeyHolder) and the foreign keys
     *         of the values are all set.
     */
    public boolean areKeysNotNull( Object[] values, String dtoName )
    {
        // Foreign key slots are checked first; any null one returns false before the primary keys
        // are examined.
        for( ForeignHolder foreign : vecForeign )
        {
            if( values[ foreign.getMyIndex() ] == null )
                return false;
        }
        return arePrimaryKeysNotNull( values, dtoName );
    }

    public boolean arePrimaryKeysNotNull( Object[] values, String dtoName )
    {
        // The key list comes from DtoKeyHolder under the dtoName passed in, not from pKIndexes. A
        // name with no registered keys yields an empty list, so the result is true.
        for( DTOFieldDef key : DtoKeyHolder.getInstance().getPrimaries( dtoName ) )
        {
            if( values[ key.getIndex() ] == null )
                return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return javaPackage + "." + dtoName + " in " + tableName + ": " + description;
    }
}
