package com.lanbelor.dto.pap.io;

import com.google.common.hash.Hashing;
import com.lanbelor.codesystem.model.IntStringKey;
import com.lanbelor.dto.pap.PAPDto;
import com.lanbelor.dto.pap.db.PAPDBAccess;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoPAP;
import com.lanbelor.exception.info.SExceptionInfoPAPDto;
import com.lanbelor.exception.info.SExceptionInfoWST;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Basic functionality for dealing with policies.
 */
public class PolicyIOBase
{
   // XACML 2.0 XML elements and attributes
   protected static final String XACML_PolicySet = "PolicySet";
   protected static final String XACML_Policy = "Policy";
   protected static final String XACML_Rule = "Rule";
   protected static final String XACML_PolicySetIdReference = "PolicySetIdReference";
   protected static final String XACML_PolicyIdReference = "PolicyIdReference";
   protected static final String XACML_Attr_PolicySetId = "PolicySetId";
   protected static final String XACML_Attr_PolicyId = "PolicyId";
   protected static final String XACML_Attr_RuleId = "RuleId";
   /**
    * All reference and root-element lookups in this class match on this namespace. Elements
    * without it are ignored or rejected.
    */
   protected static final String XACML_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
   
   // Attribute names in claims.
   protected static final String ReOptInDate = "urn:tiani-spirit:bes:2013:claims:reoptin-date";
   protected static final String DeletionDate = "urn:tiani-spirit:bes:2013:claims:deletion-date";
   
   protected STL objSTL;
   protected String strLocation;
   
   public PolicyIOBase(STL objSTL, String strLocation)
   {
      this.objSTL = objSTL;
      this.strLocation = strLocation;
   }
   
   /**
    * Tries to read a <code>Policy</code> ID or <code>PolicySet</code> ID from the
    * policy.
    * 
    * @param xmlPolicy An XACML XML Object which could be any kind of policy.
    * @return The ID of the policy.
    * @throws SException Thrown if an error occurs.
    */
   public String getIdFromPolicyOrPolicySet(Document xmlPolicy) throws SException
   {
      String strId = null;
      // isPolicy returns only 0 or 1 and throws for any other root element, so the default branch
      // is reached only if isPolicy changes.
      int intPolicyType = isPolicy(xmlPolicy);
      switch(intPolicyType)
      {
         case 0: strId = readPolicySetId(xmlPolicy);
                 objSTL.debug("PolicySet with PolicySetId=" + strId);
                 break;
         case 1: strId = readPolicyId(xmlPolicy);
                 objSTL.debug("Policy with PolicyId=" + strId);
                 break;
         default:
            throw new InternalExternalException(
               new SException(
                  SExceptionInfoPAP.InvalidXACMLPolicySet,
                  strLocation
               ),
               SExceptionInfoWST.WST_RequestFailed
            );
      }
      return strId;
   }
   
   /**
    * Generates a unique state ID based on the request and response UUID. This will be used
    * to identify the concrete state of the policy approved.
    * The concatenation schema used is:
    *     <RqState> = <RqUUID> + <RspUUID>
    * The final state value will not include the concatenation of both UUID values but
    * instead of this the SHA-256 hash of <RqState>.
    * If neither UUID is defined, the state ID will be the SHA-256 hash of the constant
    * String "no_consent". If only one of them is defined, an error is thrown.
    * 
    * @param strRqUUID The <RqPolicyID> in the format like a UUID.
    * @param strRspUUID The <RspPolicyID> in the format like a UUID (might be undefined).
    * @return The hash of the concatenation of both IDs.
    * @throws SException Thrown in any case of errors.
    */
   public String getStateIDForPolicyIds(String strRqUUID, String strRspUUID) throws SException
   {
      // An empty string counts as no ID, the same as null.
      boolean bolHasRspPolicyId = (strRspUUID != null) && !strRspUUID.equals("");
      boolean bolHasRqPolicyId = (strRqUUID != null) && !strRqUUID.equals("");
      String strStateID = "";
      
      objSTL.debug("getStateIDForPolicyIds: RqUUID=" + strRqUUID + ", RspUUID=" + strRspUUID);
      
      if (bolHasRspPolicyId && bolHasRqPolicyId)
      {
         String strCombinedPolicyIds = strRqUUID + strRspUUID;
         // The two IDs are joined without a separator and hashed as bytes in the platform default
         // charset. For example, "a1" and "b2" hash the text "a1b2". Guava renders the digest as
         // 64 lowercase hex characters, so the state ID has a fixed length whatever the input
         // length.
         strStateID = Hashing.sha256().hashBytes(strCombinedPolicyIds.getBytes()).toString();
         objSTL.debug("getStateIDForPolicyIds: StateID=" + strStateID);
      }
      else if ((bolHasRspPolicyId && !bolHasRqPolicyId) || (!bolHasRspPolicyId && bolHasRqPolicyId))
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.MissingPolicySetId,
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
      else
      {
         // Every request without both IDs maps to this one constant hash, so all "no consent"
         // states share a single state ID.
         String strNoConsent = "no_consent";
         strStateID = Hashing.sha256().hashBytes(strNoConsent.getBytes()).toString();
         objSTL.debug("getStateIDForPolicyIds: NoConsent StateID=" + strStateID);
      }
      
      return strStateID;
   }
   
   /**
    * Checks if the policy represents a <code>Policy</code> or a <code>PolicySet</code>.
    * 
    * @param xmlPolicy An XACML XML Object which could be any kind of policy.
    * @return Return 0 if the root element is a <code>PolicySet</code> and 1 if the root
    *         element is a <code>Policy</code>.
    * @throws SException Thrown if an error occurs.
    */
   public int isPolicy(Document xmlPolicy) throws SException
   {
      if (xmlPolicy == null)
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.XACMLPolicySetIsNull,
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
      // Both the local name and the namespace must match. A PolicySet or Policy root in any
      // namespace other than XACML_NS is rejected.
      if (xmlPolicy.getDocumentElement().getLocalName().equals(XACML_PolicySet) &&
          XACML_NS.equals(xmlPolicy.getDocumentElement().getNamespaceURI()))
      {
         return 0;
      }
      else if (xmlPolicy.getDocumentElement().getLocalName().equals(XACML_Policy) &&
               XACML_NS.equals(xmlPolicy.getDocumentElement().getNamespaceURI()))
      {
         return 1;
      }
      else
      {
         // The error text carries the actual root name and namespace so that a rejected document
         // can be identified from the log.
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.InvalidXACMLPolicySet,
               "Root Element=" + xmlPolicy.getDocumentElement().getLocalName() +
               ", NS=" + xmlPolicy.getDocumentElement().getNamespaceURI(),
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
   }
   
   /**
    * Read the attribute of the XML root element <code>PolicySetId</code> from the
    * PolicySet document.
    * 
    * @param xmlPolicySet The PolicySet document.
    * @return The <code>PolicySetId</code> as a String.
    * @throws SException Thrown in case of any error.
    */
   public String readPolicySetId(Document xmlPolicySet) throws SException
   {
      if (xmlPolicySet == null)
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.XACMLPolicySetIsNull,
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
      String strPolicySetId = XmlInspector.getAttributeValue(
         xmlPolicySet.getDocumentElement(), XACML_Attr_PolicySetId);
      // A missing attribute and an empty attribute are both treated as an invalid policy set.
      if (strPolicySetId != null && strPolicySetId.length() > 0)
      {
         return strPolicySetId;
      }
      else
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.InvalidXACMLPolicySet,
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
   }
   
   /**
    * Read the attribute of the XML root element <code>PolicyId</code> from the
    * Policy document.
    * 
    * @param xmlPolicy The Policy document.
    * @return The <code>PolicyId</code> as a String.
    * @throws SException Thrown in case of any error.
    */
   public String readPolicyId(Document xmlPolicy) throws SException
   {
      if (xmlPolicy == null)
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.XACMLPolicySetIsNull,
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
      String strPolicyId = XmlInspector.getAttributeValue(
         xmlPolicy.getDocumentElement(), XACML_Attr_PolicyId);
      // A missing attribute and an empty attribute are both treated as an invalid policy set.
      if (strPolicyId != null && strPolicyId.length() > 0)
      {
         return strPolicyId;
      }
      else
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.InvalidXACMLPolicySet,
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
   }
   
   /**
    * A wrapper around the replaceXACMLReferences(). It will initialize the database
    * connection necessary for replacing the XACML references. In addition the
    * replaceXACMLReferences() will be called and the XACML document will be
    * modified. References are replaced only by active Consents.
    * 
    * @param objDBAccess Provides the connection to the database.
    * @param xmlPolicy The XACML which might include <code>PolicyIdReference</code>'s
    *                  and <code>PolicySetIdReference</code>'s.
    * @throws SException Thrown in case of any error.
    */
   public void replacePolicyReferences(PAPDBAccess objDBAccess, Document xmlPolicy) throws SException
   {
      try
      {
         if (objDBAccess == null)
         {
            throw new InternalExternalException(
               new SException(
                  SExceptionInfoPAPDto.DBAccessNullError,
                  strLocation
               ),
               SExceptionInfoWST.WST_RequestFailed
            );
         }
         try
         {
            // The connection stays open for the whole recursive replacement, because every nested
            // reference queries the database. It is closed only in the outer finally block.
            objDBAccess.getConnection().open();
         }
         catch (Exception e)
         {
            throw new InternalExternalException(
               new SException(
                  SExceptionInfo.UnableToOpenDtoDbConnection,
                  strLocation
               ),
               SExceptionInfoWST.WST_RequestFailed
            );
         }
         
         try
         {
            // startPart and stopActPart must stay paired, so stopActPart sits in a finally block
            // that runs even when replacement throws.
            objSTL.startPart(this.getClass(), "replaceXACMLReferences");
            replaceXACMLReferences(objDBAccess, xmlPolicy);
         }
         finally
         {
            objSTL.stopActPart();
         }
      }
      finally
      {
         try
         {
            // Guarded because the finally block also runs when objDBAccess was null and the null
            // check threw.
            if (objDBAccess != null) objDBAccess.getConnection().close();
         }
         catch (Exception e)
         {
            // An exception thrown from this finally block replaces any exception already
            // propagating from the try block above.
            throw new InternalExternalException(
               new SException(
                  SExceptionInfo.UnableToCloseDtoDbConnection,
                  strLocation
                  ),
               SExceptionInfoWST.WST_RequestFailed
            );
         }
      }
   }
   
   /**
    * Replace the references included in a given XACML by the referenced XACMLs.
    * 
    * Recursive method which will be called to traverse deeply into the XACML and
    * replace/inject the given references from other XACMLs.
    * 
    * @param objDBAccess A way to access the database.
    * @param xmlPolicy The XACML which includes references.
    * @throws SException Thrown in case of any errors.
    */
   private void replaceXACMLReferences(PAPDBAccess objDBAccess, Document xmlPolicy) throws SException
   {
      if (xmlPolicy == null)
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.XACMLPolicySetIsNull,
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
      
      // The returned ID is discarded. The call only writes the debug line, and it runs only when
      // debug logging is on.
      if (objSTL.shouldLog().debug()) getIdFromPolicyOrPolicySet(xmlPolicy); // here only for logging purposes
      
      // Read references
      ArrayList<Element> objPolicySetIdReferenceList = new ArrayList<Element>();
      try
      {
         // Both reference lists are collected before any replacement starts, so removing reference
         // nodes from xmlPolicy does not disturb the iteration below.
         XmlInspector.getSpecificElementsByName(objPolicySetIdReferenceList,
            xmlPolicy.getDocumentElement(), XACML_PolicySetIdReference, XACML_NS, false);
      }
      catch (Exception e) 
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.InvalidXACMLPolicySet,
               strLocation,
               e
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
      ArrayList<Element> objPolicyIdReferenceList = new ArrayList<Element>();
      try
      {
         XmlInspector.getSpecificElementsByName(objPolicyIdReferenceList,
            xmlPolicy.getDocumentElement(), XACML_PolicyIdReference, XACML_NS, false);
      }
      catch (Exception e)
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.InvalidXACMLPolicySet,
               strLocation,
               e
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
      
      // With no references of either kind the document is left unchanged, and only a debug line is
      // written.
      if ((objPolicySetIdReferenceList != null && objPolicySetIdReferenceList.size() > 0) ||
          (objPolicyIdReferenceList != null && objPolicyIdReferenceList.size() > 0))
      {
         // Replace reference
         for (Node objReferenceNode : objPolicySetIdReferenceList)
         {
            Document xmlReferencedPolicySet = getXACMLForReference(objDBAccess,
               objReferenceNode, PAPDBAccess.TYPE_POLICYSET);
            // The referenced document is resolved recursively before it is imported, so the copy
            // injected into xmlPolicy already has its own references replaced. The reference lists
            // of xmlPolicy are not scanned again afterwards.
            this.replaceXACMLReferences(objDBAccess, xmlReferencedPolicySet);
            replaceXACMLReference(xmlPolicy, objReferenceNode, xmlReferencedPolicySet);
         }
         for (Node objReferenceNode : objPolicyIdReferenceList)
         {
            Document xmlReferencedPolicy = getXACMLForReference(objDBAccess,
               objReferenceNode, PAPDBAccess.TYPE_POLICY);
            this.replaceXACMLReferences(objDBAccess, xmlReferencedPolicy);
            replaceXACMLReference(xmlPolicy, objReferenceNode, xmlReferencedPolicy);
         }
      }
      else
      {
         objSTL.debug("No references found in XACML policy to replace.");
      }
   }
   
   /**
    * This method reads the given reference from the <code>Element</code> and tries to 
    * find the based document for the given reference in the database.
    * 
    * @param objDBAccess A way to access the database.
    * @param objReferenceNode The reference read from a XACML document.
    * @param objType The type of the reference: <code>PolicyIdReference</code> or
    *                <code>PolicySetIdReference</code>.
    * @return The Document object of the referenced document in the database.
    * @throws SException Thrown in case of any errors.
    */
   private Document getXACMLForReference(PAPDBAccess objDBAccess,
                                         Node objReferenceNode,
                                         IntStringKey objType) throws SException
   {
      // The reference ID is the element's trimmed text content. A blank or whitespace-only
      // reference is rejected as an invalid policy set.
      String strId = objReferenceNode.getTextContent();
      strId = (strId != null) ? strId.trim() : "";
      if (strId.length() > 0)
      {
         objSTL.debug("replacePolicyReferences: Replace the reference with " +
            "PolicyId '" + strId + "'.");
         
         // load XACML data, only active Consents may be referenced
         List<PAPDto> objConsentList = null;
         try
         {
            // Only consents in the active state are found, and only those of the single type of
            // this reference. A PolicyIdReference never resolves to a PolicySet, and the reverse
            // also holds.
            objConsentList = objDBAccess.queryConsentWithStateAndTypes(strId,
               PAPDBAccess.STATE_ACTIVE, new IntStringKey[] {objType});
         }
         catch (SException e)
         {
            // The caught exception itself is rethrown, re-located to this class's location, so the
            // original error info is kept.
            objSTL.error("Unable query " + objType.stringValue() + " information for id '" +
               strId + "' from database.");
            e.setLocation(strLocation);
            throw new InternalExternalException(
               e, SExceptionInfoWST.WST_RequestFailed);
         }
         
         if (objConsentList != null && !objConsentList.isEmpty())
         {
            // Combined with the non-empty check above, this branch means exactly one matching
            // entry.
            if (objConsentList.size() <= 1)
            {
               PAPDto objConsent = objConsentList.get(0);
               
               // Build document of data
               try
               {
                  // create XACML document
                  Document xmlReferencedConsent = XmlCreator.createDocument(objConsent.getData());
                  if (xmlReferencedConsent != null)
                  {
                     // Serialising the referenced document costs time, so it is done only when
                     // trace output is actually written.
                     if (objSTL.levelLogged(STLLevel.TRACE))
                     {
                        ByteArrayOutputStream objPolicyStream = new ByteArrayOutputStream();
                        new XmlSerializer().serialize(xmlReferencedConsent, objPolicyStream);
                        objSTL.trace("Referenced " + objType.stringValue() + ":\n" +
                           objPolicyStream.toString());
                     }
                     return xmlReferencedConsent;
                  }
                  else
                  {
                     throw new InternalExternalException(
                        new SException(
                           SExceptionInfoPAP.ConsentDataIsNull,
                           strLocation
                        ),
                        SExceptionInfoWST.WST_RequestFailed
                     );
                  }
               }
               catch (InternalExternalException e)
               {
                  throw e;
               }
               catch (Exception e)
               {
                  throw new InternalExternalException(
                     new SException(
                        SExceptionInfoPAP.UnableToConvertXACML,
                        strLocation,
                        e
                     ),
                     SExceptionInfoWST.WST_RequestFailed
                  );
               }
            }
            else // PolicyIDReferences should refer to EXACTLY ONE EXISTING Consent
            {
               throw new InternalExternalException(
                  new SException(
                     SExceptionInfoPAPDto.TooMuchConsentEntriesFound,
                     "Found " + objConsentList.size() + " entries for consent with id " +
                        "'" + strId + "'.",
                     strLocation
                  ),
                  SExceptionInfoWST.WST_RequestFailed
               );
            }
         }
         else // PolicyIDReferences should refer to EXACTLY ONE EXISTING Consent
         {
            throw new InternalExternalException(
               new SException(
                  SExceptionInfoPAPDto.NoConsentEntryFound,
                  strLocation
               ),
               SExceptionInfoWST.WST_RequestFailed
            );
         }
      }
      else
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.InvalidXACMLPolicySet,
               strLocation
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
   }
   
   /**
    * The Reference given by <code>objReferenceNode</code>, based on the XML document
    * <code>xmlPolicy</code>, should be replaced by the XML document <code>xmlReferencedPolicy</code>.
    * 
    * @param xmlPolicy The XML document which includes the reference. 
    * @param objReferenceNode The XML node representing the reference, e.g. <code>PolicySetIdReference</code>.
    * @param xmlReferencedPolicy The <code>PolicySet</code> or <code>Policy</code> which should be injected.
    * @throws SException Thrown in case of an error.
    */
   private void replaceXACMLReference(Document xmlPolicy, Node objReferenceNode, Document xmlReferencedPolicy)
      throws SException
   {
      try
      {
         // Replace reference with policy
         Node objParentNode = objReferenceNode.getParentNode();
         // A node from another document cannot be inserted directly, so it is deep-copied into
         // xmlPolicy first. Only the root element is copied, not the whole referenced document.
         Node objNodeCopy = xmlPolicy.importNode(xmlReferencedPolicy.getDocumentElement(), true);
         // Inserting before the reference and then removing it keeps the injected policy at the
         // reference's position among its siblings.
         objParentNode.insertBefore(objNodeCopy, objReferenceNode);
         objParentNode.removeChild(objReferenceNode);
      }
      catch (DOMException e)
      {
         throw new InternalExternalException(
            new SException(
               SExceptionInfoPAP.UnableToReplaceXACMLReference,
               strLocation,
               e
            ),
            SExceptionInfoWST.WST_RequestFailed
         );
      }
   }
}
