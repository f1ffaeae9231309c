/*
 * Tests STSDBAccess against the ASS table: cancelAssertion stores an assertion that
 * isAssertionCanceled then reports as canceled, an incomplete assertion is refused before anything
 * is stored, and state4 resolves assertion states by number or by name. Rows use a random primary
 * key and are deleted after each test.
 */
package com.lanbelor.dto.sts.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.dto.sts.AssertionDto;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoDtoSTS;
import com.melvitro.dto.db.DtoConnect;
import com.melvitro.dto.db.TestDatabase;

import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class STSDBAccessTest
{
    private static DtoConnect c;
    private final STSDBAccess sts = new STSDBAccess(c);
    private final String id = "junit-" + UUID.randomUUID();

    @BeforeClass
    public static void schema() throws Exception
    {
        c = TestDatabase.connect("/com/lanbelor/dto/sts/ASS.sql");
    }

    @After
    public void cleanUp() throws Exception
    {
        TestDatabase.delete(c, "DELETE FROM ASS WHERE ASS_PK = ?", id);
    }

    @Test
    public void cancelledAssertionIsCanceledUnknownIsNot() throws Exception
    {
        AssertionDto dto = new AssertionDto();
        dto.setPk(id);
        dto.setCreationDate(new Date());
        dto.setValidFrom(new Date());
        // Valid until 60000 ms, one minute, from now.
        dto.setValidTo(new Date(System.currentTimeMillis() + 60000));
        dto.setState(STSDBAccess.STATE_ISSUED.intValue());
        sts.cancelAssertion(dto);
        assertTrue(sts.isAssertionCanceled(id));
        assertFalse(sts.isAssertionCanceled("junit-unknown-" + UUID.randomUUID()));
        // Neither call leaves the connection open.
        assertFalse(c.connectionOpen());
    }

    @Test
    public void incompleteAssertionIsNotStoredAndStatesResolveByNumberOrName() throws Exception
    {
        AssertionDto dto = new AssertionDto();
        dto.setPk(id);
        dto.setCreationDate(new Date());
        try
        {
            sts.cancelAssertion(dto);
            fail();
        }
        catch (SException e)
        {
            assertSame(SExceptionInfoDtoSTS.AssertionDTOFromDateIsNUll, e.getInfo());
        }
        assertFalse(sts.isAssertionCanceled(id));
        try
        {
            // A blank ID is treated like a missing one.
            sts.isAssertionCanceled(" ");
            fail();
        }
        catch (SException e)
        {
            assertSame(SExceptionInfoDtoSTS.PassedAssertionIDIsNull, e.getInfo());
        }

        // Number 2 and name "canceled" resolve to the same constant instance; number 3 is unknown
        // and throws.
        assertSame(STSDBAccess.STATE_CANCELED, STSDBAccess.state4(2));
        assertSame(STSDBAccess.STATE_CANCELED, STSDBAccess.state4("canceled"));
        try
        {
            STSDBAccess.state4(3);
            fail();
        }
        catch (SException e)
        {
            assertSame(SExceptionInfoDtoSTS.UnknownAssertionStateValue, e.getInfo());
        }
    }
}
