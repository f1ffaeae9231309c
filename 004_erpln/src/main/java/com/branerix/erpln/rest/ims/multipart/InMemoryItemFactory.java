/*
 * Supplies commons-fileupload with one new InMemoryItem per multipart part, built from the part's
 * field name, content type, form-field flag and file name.
 */
package com.branerix.erpln.rest.ims.multipart;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;

public class InMemoryItemFactory implements FileItemFactory {

   @Override
   public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
      return new InMemoryItem(fieldName, contentType, isFormField, fileName);
   }
}
