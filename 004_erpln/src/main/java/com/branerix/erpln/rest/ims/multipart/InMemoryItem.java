/*
 * Implements the commons-fileupload FileItem over a byte buffer. The upload parser writes a part's
 * bytes into the stream from getOutputStream, and every read returns a fresh copy of the bytes
 * written so far. Field name and form flag can be changed after construction; content type and
 * file name cannot.
 */
package com.branerix.erpln.rest.ims.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.ParameterParser;

/**
 * One part of a multipart request, held in memory only: its content is never written to a
 * temporary file.
 */
public class InMemoryItem implements FileItem {

   private static final long serialVersionUID = 1L;

   private String fieldName;
   private final String contentType;
   private boolean formField;
   private final String fileName;
   /**
    * Content and headers are transient, so they are not part of the serialized form.
    */
   private transient ByteArrayOutputStream content = new ByteArrayOutputStream();
   private transient FileItemHeaders headers;

   public InMemoryItem(String fieldName, String contentType, boolean isFormField, String fileName) {
      this.fieldName = fieldName;
      this.contentType = contentType;
      this.formField = isFormField;
      this.fileName = fileName;
   }

   @Override
   public InputStream getInputStream() {
      // Wraps a copy of the bytes, so anything written after this call is not seen by the stream.
      return new ByteArrayInputStream(get());
   }

   @Override
   public String getContentType() {
      return contentType;
   }

   @Override
   public String getName() {
      return fileName;
   }

   @Override
   public boolean isInMemory() {
      return true;
   }

   @Override
   public long getSize() {
      return content.size();
   }

   @Override
   public byte[] get() {
      return content.toByteArray();
   }

   @Override
   public String getString(String encoding) throws UnsupportedEncodingException {
      return new String(get(), encoding);
   }

   /**
    * The content as text in the charset its content type names, UTF-8 if it names none.
    */
   @Override
   public String getString() {
      // Parameter names are lower-cased, so "text/plain; Charset=ISO-8859-1" yields ISO-8859-1;
      // without a charset parameter the value stays null.
      String charset = null;
      if (contentType != null) {
         ParameterParser parser = new ParameterParser();
         parser.setLowerCaseNames(true);
         charset = parser.parse(contentType, ';').get("charset");
      }
      try {
         return charset == null ? new String(get(), StandardCharsets.UTF_8) : getString(charset);
      } catch (UnsupportedEncodingException e) {
         // A charset the JVM does not support falls back to UTF-8 instead of failing.
         return new String(get(), StandardCharsets.UTF_8);
      }
   }

   @Override
   public void write(File file) throws IOException {
      // Files.write creates the file, or truncates it if it already exists.
      Files.write(file.toPath(), get());
   }

   @Override
   public void delete() {
      // Deleting swaps in a new empty buffer; a stream taken earlier from getOutputStream still
      // writes to the old one.
      content = new ByteArrayOutputStream();
   }

   @Override
   public String getFieldName() {
      return fieldName;
   }

   @Override
   public void setFieldName(String name) {
      fieldName = name;
   }

   @Override
   public boolean isFormField() {
      return formField;
   }

   @Override
   public void setFormField(boolean state) {
      formField = state;
   }

   @Override
   public OutputStream getOutputStream() {
      // Returns the live buffer itself, so writes land directly in the content.
      return content;
   }

   @Override
   public FileItemHeaders getHeaders() {
      return headers;
   }

   @Override
   public void setHeaders(FileItemHeaders headers) {
      this.headers = headers;
   }
}
