/*
 * Checks how PAPDtoHandle writes PAP rows to the table created from the shipped schema: an insert
 * with a generated key, an insert with a preferred key, an update that writes only modified
 * fields, and an insert whose foreign key is copied from a parent DTO in a reference map. Every
 * row carries this instance's random ID in its ID column, so cleanUp can delete exactly the rows
 * the test wrote. Each test opens the shared static connection before calling the handle, and
 * cleanUp closes it.
 */
package com.lanbelor.dto.pap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.dto.pap.db.PAPDBAccess;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FastVecInt;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.base.PreferedInsertPkValue;
import com.melvitro.dto.db.DtoConnect;
import com.melvitro.dto.db.TestDatabase;

import java.util.HashMap;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key rules of the handle's writes: generated and preferred primary keys, updates of the
 * modified fields only, foreign keys taken from the parent DTO.
 */
public class PAPDtoHandleTest
{
    private static DtoConnect c;
    /**
     * JUnit builds a new instance for each test method, so each test gets its own ID and cleanUp
     * deletes only that test's rows.
     */
    private final String id = "junit-" + UUID.randomUUID();
    private final PAPDBAccess access;

    public PAPDtoHandleTest() throws Exception
    {
        // The static c is already set here, because JUnit runs the @BeforeClass method before it
        // constructs any test instance.
        access = new PAPDBAccess( c, null );
    }

    @BeforeClass
    public static void schema() throws Exception
    {
        c = TestDatabase.connect( "/com/lanbelor/dto/pap/PAP.sql" );
    }

    @After
    public void cleanUp() throws Exception
    {
        // Closes the connection the test opened, then deletes every PAP row with this test's ID.
        c.close();
        TestDatabase.delete( c, "DELETE FROM PAP WHERE PAP_ID = ?", id );
    }

    private static FastVecInt pending()
    {
        FastVecInt dtoHandles = new FastVecInt();
        dtoHandles.add( 0 );
        return dtoHandles;
    }

    /**
     * Fills only ID, type, state and info flag, so File stays unset and the foreign key test can
     * see it being filled from the parent.
     */
    private PAPDto newDto()
    {
        PAPDto dto = new PAPDto();
        dto.setID( id );
        dto.setType( 0 );
        dto.setState( 0 );
        dto.setInfoFlag( 0 );
        return dto;
    }

    @Test
    public void keysAreGeneratedOrPreferredAndUpdatesWriteModifiedFieldsOnly() throws Exception
    {
        PAPDto generated = newDto();
        // Returns the row count 1, stores the generated key in the DTO and clears its modified
        // flags.
        assertEquals( 1, c.insert( generated, new PAPDtoHandle() ) );
        assertNotNull( generated.getPk() );
        assertFalse( generated.isDtoModified() );

        c.open();
        PAPDtoHandle handle = new PAPDtoHandle();
        PAPDto preferred = newDto();
        preferred.setDtoValueFast( PAPDto.Pk, new PreferedInsertPkValue( id + "-pk" ) );
        assertEquals( 1, handle.insertOrUpdate( c, preferred, pending(), new DTOBaseHandle[] { handle } ) );
        assertEquals( id + "-pk", preferred.getPk() );

        // Writing straight into the values array skips the setter, so InfoFlag is not marked
        // modified. The update then writes only File, and the stored InfoFlag stays 0.
        preferred.getValues()[ PAPDto.InfoFlag ] = Integer.valueOf( 1 );
        preferred.setFile( "changed.xml" );
        FastVecInt dtoHandles = pending();
        assertEquals( 1, handle.insertOrUpdate( c, preferred, dtoHandles, new DTOBaseHandle[] { handle } ) );
        assertEquals( 0, dtoHandles.size() );
        PAPDto read = access.querySignedDocForPatient( id, id + "-pk" );
        assertEquals( "changed.xml", read.getFile() );
        assertEquals( Integer.valueOf( 0 ), read.getInfoFlag() );
        // Still two rows, the generated one and the preferred one, so the second insertOrUpdate
        // updated the row instead of inserting a new one.
        assertEquals( 2, access.queryConsentForPatient( id ).size() );

        // A DTO freshly read from the table has no modified fields, so the update writes 0 rows.
        assertEquals( 0, handle.updateWithPk( c, read, pending(), new DTOBaseHandle[] { handle } ) );
    }

    @Test
    public void foreignKeyComesFromTheParentDto() throws Exception
    {
        c.open();
        PAPDtoHandle handle = new PAPDtoHandle()
        {
            private static final long serialVersionUID = 1L;
            {
                // Registers a foreign key: the File field is filled from the ID field of the DTO
                // stored under "OwnerDto" in the reference map.
                vecForeign.add( new ForeignHolder( PAPDto.File, "OwnerDto", PAPDto.ID, (short)3 ) );
            }
        };
        PAPDto owner = new PAPDto();
        owner.setID( "owner-file" );
        HashMap<String, DtoBase> refMap = new HashMap<String, DtoBase>();
        refMap.put( "OwnerDto", owner );
        PAPDto child = newDto();
        // The parent is found in refMap, so its ID "owner-file" is copied into the child's File
        // before the insert.
        assertEquals( 1, handle._insert( c, child, pending(), new DTOBaseHandle[] { handle }, refMap ) );
        assertEquals( "owner-file", access.querySignedDocForPatient( id, child.getPk() ).getFile() );
        assertTrue( handle.areKeysNotNull( child.getValues(), "PAPDto" ) );

        try
        {
            // Without a reference map the parent cannot be found, and the insert throws the
            // message checked below.
            handle.insert( c, newDto(), pending(), new DTOBaseHandle[] { handle } );
            fail();
        }
        catch( Exception e )
        {
            assertEquals( "ParentDTO (OwnerDto) not found. ", e.getMessage() );
        }
        // With the owner's ID set to null, the copied key is null and the insert fails with a
        // message naming "PrimaryKey (index:1".
        owner.setID( null );
        try
        {
            handle._insert( c, newDto(), pending(), new DTOBaseHandle[] { handle }, refMap );
            fail();
        }
        catch( Exception e )
        {
            assertTrue( e.getMessage().contains( "PrimaryKey (index:1" ) );
        }
    }
}
