/*
 * Parses a multipart servlet request once, in the constructor, and keeps the bytes of two parts:
 * the application/octet-stream part becomes the payload and the application/json part becomes the
 * parameters. Parts of any other type are logged and skipped, and parts with no content type are
 * skipped silently. The request counts as valid only when both parts were found. A parse failure
 * is logged and leaves the request invalid.
 */
package com.branerix.erpln.rest.ims.multipart;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class MultipartRequest {

   private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
   private static final String APPLICATION_JSON = "application/json";
   private static final Logger LOG = ESAPI.getLogger(MultipartRequest.class);
   private static final FileItemFactory factory = new InMemoryItemFactory();

   private boolean valid;
   private byte[] parameters;
   private byte[] payload;

   public MultipartRequest(HttpServletRequest request) {
      parse(request);
   }

   public byte[] getParameters() {
      // Null unless an application/json part was found.
      return parameters;
   }

   public byte[] getPayload() {
      return payload;
   }

   public boolean isValid() {
      return valid;
   }

   @SuppressWarnings("unchecked")
   private void parse(HttpServletRequest request) {
      try {
         List<FileItem> itemList = new ServletFileUpload(factory).parseRequest(request);
         for (FileItem item : itemList) {
            String contentType = item.getContentType();
            if (contentType != null) {
               // A prefix match lets a type with parameters, such as "application/json;
               // charset=UTF-8", still count. A later part of the same type overwrites an earlier
               // one.
               if (contentType.startsWith(APPLICATION_OCTET_STREAM)) {
                  payload = item.get();
               } else if (contentType.startsWith(APPLICATION_JSON)) {
                  parameters = item.get();
               } else {
                  LOG.warning(Logger.EVENT_FAILURE, "multipartMessage contains unknown part: Content-Type = " + contentType);
               }
            }
         }
         // If one part is missing, valid is false, but the getter for the part that was found
         // still returns its bytes.
         valid = (payload != null && parameters != null);
      } catch (FileUploadException ex) {
         LOG.error(Logger.EVENT_FAILURE, "Could not parse the multipart message", ex);
      } catch (Throwable t) {
         LOG.error(Logger.EVENT_FAILURE, "Unexpected error when parsing the multipart message", t);
      }
   }
}
