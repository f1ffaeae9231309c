package com.lanbelor.examples;

import com.lanbelor.dto.pap.PAPDto;
import com.lanbelor.dto.pap.db.PAPDBAccess;
import com.lanbelor.dto.pap.io.PolicyIOBase;
import com.lanbelor.dto.sts.AssertionDto;
import com.lanbelor.dto.sts.access.STSDBAccess;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.dto.db.DtoConnect;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.w3c.dom.Document;

/**
 * The healthcare data layer as a caller uses it, on the database of DtoConnect.properties: two
 * policies stored, read, updated and deleted through PAPDBAccess; the references of a policy set
 * replaced by them (PolicyIOBase); an assertion canceled in the STS registry (STSDBAccess).
 */
public class HealthDataExample {

	private static final String NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";

	/** The DTO connection, which also runs the example's own statements (table creation, clean-up). */
	static class Database extends DtoConnect {
		Database() throws Exception {
			super(new STL("example"));
		}

		void execute(String sql, String... values) throws Exception {
			open();
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				for (int i = 0; i < values.length; i++) {
					ps.setString(i + 1, values[i]);
				}
				ps.execute();
			} finally {
				close();
			}
		}

		/** Creates the table of a shipped schema if it is missing. */
		void createTable(String schema) throws Exception {
			try (InputStream in = DtoConnect.class.getResourceAsStream(schema)) {
				String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
				execute(sql.substring(0, sql.length() - 1));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Database db = new Database();
		db.createTable("/com/lanbelor/dto/pap/PAP.sql");
		db.createTable("/com/lanbelor/dto/sts/ASS.sql");
		String run = "example-" + UUID.randomUUID();

		// PAP store: the caller hands in the generator of the primary keys
		PAPDBAccess pap = new PAPDBAccess(db, () -> UUID.randomUUID().toString());
		PAPDto[] policies = new PAPDto[2];
		for (int i = 0; i < 2; i++) {
			String xml = "<Policy xmlns='" + NS + "' PolicyId='policy-" + i + "'><Rule RuleId='rule-" + i + "' Effect='Permit'/></Policy>";
			policies[i] = pap.insertConsent(null, run + "-" + i, PAPDBAccess.TYPE_POLICY, PAPDBAccess.Flag_NOTUSED,
					xml.getBytes(StandardCharsets.UTF_8), null, PAPDBAccess.STATE_ACTIVE);
			PAPDto read = pap.queryConsentForPatient(run + "-" + i).get(0);
			System.out.println("Stored and read policy " + read.getID() + " (pk " + read.getPk() + ", type " + read.getType()
					+ ", state " + read.getState() + "): " + new String(read.getData(), StandardCharsets.UTF_8));
		}
		policies[1].setFile("policy-1.xml");
		System.out.println("Updated rows: " + pap.update(policies[1]) + ", file now "
				+ pap.querySignedDocForPatient(run + "-1", policies[1].getPk()).getFile());

		// a policy set whose references are replaced by the two stored policies
		Document set = XmlCreator.createDocument(("<PolicySet xmlns='" + NS + "' PolicySetId='set'><PolicyIdReference>" + run
				+ "-0</PolicyIdReference><PolicyIdReference>" + run + "-1</PolicyIdReference></PolicySet>").getBytes(StandardCharsets.UTF_8));
		new PolicyIOBase(new STL("example"), "HealthDataExample").replacePolicyReferences(pap, set);
		System.out.println("Policy set with references replaced: " + SerializeSupport.nodeToString(set.getDocumentElement()));

		for (PAPDto policy : policies) {
			System.out.println("Deleted rows of " + policy.getID() + ": " + pap.delete(policy) + ", left: "
					+ pap.queryConsentForPatient(policy.getID()).size());
		}

		// STS assertion registry
		STSDBAccess sts = new STSDBAccess(db);
		AssertionDto assertion = new AssertionDto();
		assertion.setPk(run + "-assertion");
		assertion.setCreationDate(new Date());
		assertion.setValidFrom(new Date());
		assertion.setValidTo(new Date(System.currentTimeMillis() + 3600000));
		assertion.setState(STSDBAccess.STATE_ISSUED.intValue());
		sts.cancelAssertion(assertion);
		System.out.println("Assertion " + assertion.getPk() + " canceled: " + sts.isAssertionCanceled(assertion.getPk()));
		System.out.println("Assertion " + run + "-unknown canceled: " + sts.isAssertionCanceled(run + "-unknown"));
		db.execute("DELETE FROM ASS WHERE ASS_PK = ?", assertion.getPk());
	}
}
