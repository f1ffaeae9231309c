/*
 * Runs PAPDBAccess against the PAP table, covering insertConsent, the patient queries,
 * replaceConsent, update and delete, and checks the SException info that each argument or state
 * check raises. Each instance uses its own random patient ID, and cleanUp deletes that patient's
 * rows after each test. The access object is given a lambda that returns a fresh random UUID
 * string on each call.
 */
package com.lanbelor.dto.pap.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.model.IntStringKey;
import com.lanbelor.dto.pap.PAPDto;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoPAPDto;
import com.melvitro.dto.db.DtoConnect;
import com.melvitro.dto.db.TestDatabase;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PAPDBAccessTest
{
  private static DtoConnect c;
  private final PAPDBAccess access;
  private final String patient = "junit-" + UUID.randomUUID();

  public PAPDBAccessTest() throws SException
  {
    // c is set before this runs, because @BeforeClass runs before JUnit constructs the instance.
    access = new PAPDBAccess(c, () -> UUID.randomUUID().toString());
  }

  @BeforeClass
  public static void schema() throws Exception
  {
    c = TestDatabase.connect("/com/lanbelor/dto/pap/PAP.sql");
  }

  @After
  public void cleanUp() throws Exception
  {
    TestDatabase.delete(c, "DELETE FROM PAP WHERE PAP_ID = ?", patient);
  }

  /**
   * Stores an active consent for this patient with the not-used flag, no signed info and null as
   * the first argument.
   */
  private PAPDto insert(IntStringKey type, byte[] data) throws SException
  {
    return access.insertConsent(null, patient, type, PAPDBAccess.Flag_NOTUSED, data, null, PAPDBAccess.STATE_ACTIVE);
  }

  @Test
  public void storesQueriesReplacesUpdatesAndDeletesConsents() throws Exception
  {
    PAPDto rq = insert(PAPDBAccess.TYPE_RQPOLICY, "<a/>".getBytes());
    // Passes "" as the first argument, where the helper passes null, and stores signed info and
    // the opt-out flag on a PDF.
    PAPDto pdf = access.insertConsent("", patient, PAPDBAccess.TYPE_PDF, PAPDBAccess.Flag_OPTOUT, new byte[] {1, 2}, new byte[] {3}, PAPDBAccess.STATE_ACTIVE);
    assertNotNull(rq.getPk());
    // Both rows count for the patient, whatever their type.
    assertEquals(2, access.queryConsentForPatient(patient).size());

    PAPDto read = access.querySignedDocForPatient(patient, pdf.getPk());
    assertArrayEquals(new byte[] {1, 2}, read.getData());
    assertArrayEquals(new byte[] {3}, read.getSignedInfo());
    assertEquals(PAPDBAccess.Flag_OPTOUT.intValue(), read.getInfoFlag());
    assertEquals(pdf.getCreationTime(), read.getCreationTime());

    // Of the two active rows only the PDF is returned, and its data is not loaded, so getData() is
    // null.
    List<PAPDto> docs = access.querySignedDocumentIDsForPatient(patient, PAPDBAccess.STATE_ACTIVE);
    assertEquals(1, docs.size());
    assertEquals(pdf.getPk(), docs.get(0).getPk());
    assertNull(docs.get(0).getData());

    // Inserts a new active RQ policy and sets the earlier one inactive; the inactive row keeps its
    // original data "<a/>".
    PAPDto rq2 = access.replaceConsent(patient, PAPDBAccess.TYPE_RQPOLICY, PAPDBAccess.Flag_NOTUSED, "<b/>".getBytes(), null);
    List<PAPDto> active = access.queryPoliciesForPatienttWithState(patient, PAPDBAccess.STATE_ACTIVE);
    assertEquals(1, active.size());
    assertEquals(rq2.getPk(), active.get(0).getPk());
    List<PAPDto> inactive = access.queryPkForPatientWithState(patient, PAPDBAccess.STATE_INACTIVE);
    assertEquals(rq.getPk(), inactive.get(0).getPk());
    assertArrayEquals("<a/>".getBytes(), inactive.get(0).getData());

    rq2.setFile("policy.xml");
    // update returns the row count 1.
    assertEquals(1, access.update(rq2));
    assertEquals("policy.xml", access.querySignedDocForPatient(patient, rq2.getPk()).getFile());
    assertEquals(1, access.delete(rq2));
    // rq2 is gone, leaving the inactive rq and the active PDF, so the count is 2.
    assertEquals(2, access.queryConsentForPatient(patient).size());
  }

  @Test
  public void checksRaiseTheNamedErrors() throws Exception
  {
    // The empty string is refused just as a missing patient ID would be.
    expect(SExceptionInfoPAPDto.PatientIdentifierIsNull, null, () -> access.queryConsentForPatient(""));
    expect(SExceptionInfoPAPDto.IdentifierIsNull, null, () -> access.querySignedDocumentIDsForPatient(null, PAPDBAccess.STATE_ACTIVE));
    // The outer info names the failed query, and the cause's info says no row matched the key
    // "unknown".
    expect(SExceptionInfoPAPDto.QuerySignedDocForPatientError, SExceptionInfoPAPDto.NoConsentEntryFound,
        () -> access.querySignedDocForPatient(patient, "unknown"));
    // A new PAPDto has no primary key, so insert refuses it.
    expect(SExceptionInfoPAPDto.PrimaryKeyIsNull, null, () -> access.insert(new PAPDto()));

    // Two active consents of one type: replacing them is refused, except for PDFs.
    insert(PAPDBAccess.TYPE_POLICY, null);
    insert(PAPDBAccess.TYPE_POLICY, null);
    expect(SExceptionInfoPAPDto.InsertConsentError, null,
        () -> access.replaceConsent(patient, PAPDBAccess.TYPE_POLICY, PAPDBAccess.Flag_NOTUSED, null, null));
    insert(PAPDBAccess.TYPE_PDF, null);
    insert(PAPDBAccess.TYPE_PDF, null);
    // For PDFs the replacement goes through. The two earlier PDFs become inactive, which gives the
    // 2 inactive rows counted next; the policies stay active because their replacement was
    // refused.
    access.replaceConsent(patient, PAPDBAccess.TYPE_PDF, PAPDBAccess.Flag_NOTUSED, null, null);
    assertEquals(2, access.queryConsentWithStateAndTypes(patient, PAPDBAccess.STATE_INACTIVE, null).size());

    PAPDto unknownType = new PAPDto();
    unknownType.setID(patient);
    // Type 7 has no mapping, so replaceConsent(dto) fails with PAPTypeMappingException.
    unknownType.setType(7);
    expect(SExceptionInfoPAPDto.PAPTypeMappingException, null, () -> access.replaceConsent(unknownType));
  }

  interface Call
  {
    Object run() throws SException;
  }

  /**
   * Runs the call and fails if it returns normally. It compares infos by identity, and when
   * causeInfo is given it casts the cause to SException. An exception that is not an SException
   * escapes and ends the test as an error.
   */
  static void expect(SExceptionInfo info, SExceptionInfo causeInfo, Call call)
  {
    try
    {
      call.run();
      fail("expected " + info);
    }
    catch (SException e)
    {
      assertSame(info, e.getInfo());
      if (causeInfo != null)
      {
        assertSame(causeInfo, ((SException)e.getCause()).getInfo());
      }
    }
  }
}
