/*
 * Tests PolicyIOBase on XACML documents: replacePolicyReferences swaps each PolicyIdReference and
 * PolicySetIdReference for the active stored policy or policy set with that ID, including
 * references inside the inserted documents. It also covers the helpers that tell a policy from a
 * policy set, read its ID and hash two policy IDs into a state ID. Stored documents are written
 * through PAPDBAccess under two IDs derived from a random run name and deleted after each test.
 * Every failure reaches the caller as an InternalExternalException whose info is WST_RequestFailed
 * and whose cause carries the specific info, which expect checks.
 */
package com.lanbelor.dto.pap.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.model.IntStringKey;
import com.lanbelor.dto.pap.db.PAPDBAccess;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoPAP;
import com.lanbelor.exception.info.SExceptionInfoPAPDto;
import com.lanbelor.exception.info.SExceptionInfoWST;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.dto.db.DtoConnect;
import com.melvitro.dto.db.TestDatabase;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PolicyIOBaseTest
{
   private static final String NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
   private static DtoConnect c;
   private final PAPDBAccess access;
   private final PolicyIOBase io = new PolicyIOBase(new STL("test"), "PolicyIOBaseTest");
   private final String run = "junit-" + UUID.randomUUID();

   public PolicyIOBaseTest() throws SException
   {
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
      // Deletes the rows under both run IDs, since the tests store documents under each.
      for (String strId : new String[] {run + "-set", run + "-policy"})
      {
         TestDatabase.delete(c, "DELETE FROM PAP WHERE PAP_ID = ?", strId);
      }
   }

   private static Document xml(String strXml) throws Exception
   {
      return XmlCreator.createDocument(strXml.getBytes("UTF-8"));
   }

   /**
    * Stores the XML as a consent with the given type and state, the not-used flag and no signed
    * info.
    */
   private void store(String strId, IntStringKey objType, IntStringKey objState, String strXml) throws SException
   {
      access.insertConsent(null, strId, objType, PAPDBAccess.Flag_NOTUSED, strXml.getBytes(), null, objState);
   }

   @Test
   public void referencesAreReplacedByTheActiveStoredPolicies() throws Exception
   {
      // An inactive policy under the same ID must be ignored: the result has PolicyId "p", not
      // "old".
      store(run + "-policy", PAPDBAccess.TYPE_POLICY, PAPDBAccess.STATE_INACTIVE, "<Policy xmlns='" + NS + "' PolicyId='old'/>");
      store(run + "-policy", PAPDBAccess.TYPE_POLICY, PAPDBAccess.STATE_ACTIVE, "<Policy xmlns='" + NS + "' PolicyId='p'><Rule RuleId='r'/></Policy>");
      store(run + "-set", PAPDBAccess.TYPE_POLICYSET, PAPDBAccess.STATE_ACTIVE,
         "<PolicySet xmlns='" + NS + "' PolicySetId='s'><PolicyIdReference>" + run + "-policy</PolicyIdReference></PolicySet>");
      // The reference text has spaces around it, yet it resolves to "s", so the ID is trimmed
      // before the lookup. The string has no whitespace text nodes, so Target is child 0 and the
      // reference is child 1.
      Document root = xml("<PolicySet xmlns='" + NS + "' PolicySetId='root'><Target/><PolicySetIdReference> " + run
         + "-set </PolicySetIdReference><Policy PolicyId='own'/></PolicySet>");

      io.replacePolicyReferences(access, root);

      Element set = (Element)root.getDocumentElement().getChildNodes().item(1);
      assertEquals("s", set.getAttribute("PolicySetId"));
      // The set's own PolicyIdReference has been replaced by the stored policy, so nested
      // references are resolved too.
      Element policy = (Element)set.getFirstChild();
      assertEquals("p", policy.getAttribute("PolicyId"));
      assertEquals("Rule", policy.getFirstChild().getLocalName());
      assertEquals(0, root.getElementsByTagNameNS(NS, "PolicyIdReference").getLength()
         + root.getElementsByTagNameNS(NS, "PolicySetIdReference").getLength());
      // The connection is closed again once the replacement is done.
      assertFalse(c.connectionOpen());

      // run-set is stored only as a policy set, so a PolicyIdReference to it finds no policy.
      Document unknown = xml("<Policy xmlns='" + NS + "' PolicyId='x'><PolicyIdReference>" + run + "-set</PolicyIdReference></Policy>");
      expect(SExceptionInfoPAPDto.NoConsentEntryFound, () -> { io.replacePolicyReferences(access, unknown); return null; });
      // a stored policy without data
      access.insertConsent(null, run + "-set", PAPDBAccess.TYPE_POLICY, PAPDBAccess.Flag_NOTUSED, null, null, PAPDBAccess.STATE_ACTIVE);
      // Now a policy row exists under that ID but has no data, which gives a different error.
      expect(SExceptionInfoPAP.ConsentDataIsNull, () -> { io.replacePolicyReferences(access, unknown); return null; });
   }

   @Test
   public void policyKindIdAndStateId() throws Exception
   {
      // isPolicy returns 0 for a policy set and 1 for a policy.
      assertEquals(0, io.isPolicy(xml("<PolicySet xmlns='" + NS + "' PolicySetId='s'/>")));
      assertEquals(1, io.isPolicy(xml("<Policy xmlns='" + NS + "' PolicyId='p'/>")));
      assertEquals("p", io.readPolicyId(xml("<Policy xmlns='" + NS + "' PolicyId='p'/>")));
      Document noNamespace = xml("<Policy PolicyId='p'/>");
      Document noId = xml("<Policy xmlns='" + NS + "' PolicyId=''/>");
      // A missing namespace and an empty PolicyId both count as an invalid policy set.
      expect(SExceptionInfoPAP.InvalidXACMLPolicySet, () -> io.isPolicy(noNamespace));
      expect(SExceptionInfoPAP.InvalidXACMLPolicySet, () -> io.readPolicyId(noId));

      // The state ID is the SHA-256 hex of the two IDs joined, here "a1b2". An empty first ID with
      // a null second gives the hash of "no_consent", while an empty second after a non-empty
      // first is refused.
      assertEquals(sha256("a1b2"), io.getStateIDForPolicyIds("a1", "b2"));
      assertEquals(sha256("no_consent"), io.getStateIDForPolicyIds("", null));
      expect(SExceptionInfoPAP.MissingPolicySetId, () -> io.getStateIDForPolicyIds("a1", ""));
   }

   private static String sha256(String str) throws Exception
   {
      byte[] objHash = MessageDigest.getInstance("SHA-256").digest(str.getBytes("UTF-8"));
      // Signum 1 reads the digest bytes as unsigned, and %064x pads to 64 lowercase hex digits, so
      // leading zero bytes are kept.
      return String.format("%064x", new BigInteger(1, objHash));
   }

   interface Call
   {
      Object run() throws SException;
   }

   /**
    * Checks the wrapping: the outer info must be WST_RequestFailed, the cause's info must be
    * objInternal, and the class must be exactly InternalExternalException.
    */
   private static void expect(SExceptionInfo objInternal, Call objCall)
   {
      try
      {
         objCall.run();
         fail("expected " + objInternal);
      }
      catch (SException e)
      {
         assertSame(SExceptionInfoWST.WST_RequestFailed, e.getInfo());
         assertSame(objInternal, ((SException)e.getCause()).getInfo());
         assertSame(InternalExternalException.class, e.getClass());
      }
   }
}
