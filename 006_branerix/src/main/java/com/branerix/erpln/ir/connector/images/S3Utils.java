/*
 * Stores images in an S3 bucket under a configured key prefix, checks whether an image is already
 * there, and creates time-limited GET URLs for it. Bucket, prefix, expiry and retry settings are
 * read once from the servlet properties when the class loads. Every S3 call goes through one
 * lazily built shared client. On an SdkClientException, the upload and URL methods retry and then
 * signal failure through their return value, and the presence check returns false.
 */
package com.branerix.erpln.ir.connector.images;

import com.amazonaws.HttpMethod;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.branerix.erpln.soap.servlet.ServletUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class S3Utils {
	
	private static Logger logger = ESAPI.getLogger(S3Utils.class);
	private static boolean cloudEnabled;
	private static String s3BucketName;
	private static String s3Prefix;
	/**
	 * Added to the current time in milliseconds to set the URL expiry, so it is read as a
	 * millisecond offset.
	 */
	private static long urlExpiration;
	/**
	 * Counts extra attempts after the first: with 2, a call that keeps failing is tried three
	 * times, and zero or a negative value gives a single attempt.
	 */
	private static int maxRetryCount;
	/**
	 * Created and read only under the class lock in getS3Client.
	 */
	private static AmazonS3 s3Client;

	static {
		cloudEnabled = ServletUtils.getC4WSProperties().isCloudEnabled();
		s3BucketName = ServletUtils.getC4WSProperties().getS3BucketName();
		s3Prefix = ServletUtils.getC4WSProperties().getS3Prefix();
		urlExpiration = ServletUtils.getC4WSProperties().getS3UrlExpirationTime();
		maxRetryCount = ServletUtils.getC4WSProperties().getS3MaxRetryCount();
	}
	
	private S3Utils() {}

    public static boolean isCloudEnabled() {
		return cloudEnabled;
	}

	public static String getS3BucketName() {
		return s3BucketName;
	}
	
	public static String getS3Prefix() {
		return s3Prefix;
	}

	public static String putImage(String imagePath, byte[] imageContents) {

		String error = null;
		String contentType = ServletUtils.getMimeType(imagePath);
		String key = getKey(imagePath);
		InputStream input = new ByteArrayInputStream(imageContents);

		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentType(contentType);
		// Sets the length from the array, so the SDK knows the stream's size up front.
		metadata.setContentLength(imageContents.length);
		metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);

		PutObjectRequest request = new PutObjectRequest(s3BucketName, key, input, metadata);

		int retryCount = maxRetryCount;
		do {
			try {
				getS3Client().putObject(request);

				// Zeroing the counter ends the loop after a success, and clearing error keeps an
				// earlier attempt's message from being returned.
				retryCount = 0;
				error = null;
				if (logger.isDebugEnabled()) {
					logger.debug(Logger.EVENT_SUCCESS, String.format("Image '%s' was placed in S3 bucket", imagePath));
				}
			} catch (SdkClientException e) {
				// The "(will retry)" note is added only while attempts remain, so a call that
				// never succeeds returns the plain message from its last attempt.
				error = String.format("Request to put image '%s' in S3 bucket failed%s", imagePath,
						retryCount > 0 ? " (will retry)" : "");
				logger.error(Logger.EVENT_FAILURE, error, e);
			}
		} while (retryCount-- > 0);
		return error;
	}

	/**
	 * Joins prefix and path with a slash, so prefix "img" and path "a/b.png" give the key
	 * "img/a/b.png".
	 */
	private static String getKey(String imagePath) {
		return s3Prefix + "/" + imagePath;
	}

	public static String putImage(String imagePath, File imageFile) {

		String error = null;
		String key = getKey(imagePath);

		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);

		// The content type is not set here, unlike the byte-array overload.
		PutObjectRequest request = new PutObjectRequest(s3BucketName, key, imageFile);

		int retryCount = maxRetryCount;
		do {
			try {
				getS3Client().putObject(request);

				retryCount = 0;
				error = null;
				if (logger.isDebugEnabled()) {
					logger.debug(Logger.EVENT_SUCCESS, String.format("Image '%s' was placed in S3 bucket", imagePath));
				}
			} catch (SdkClientException e) {
				error = String.format("Request to put image '%s' in S3 bucket failed%s", imagePath,
						retryCount > 0 ? " (will retry)" : "");
				logger.error(Logger.EVENT_FAILURE, error, e);
			}
		} while (retryCount-- > 0);

		return error;
	}

	public static String generateImageURL(String imagePath) {

		String key = getKey(imagePath);
		GeneratePresignedUrlRequest generateRequest = new GeneratePresignedUrlRequest(s3BucketName, key, HttpMethod.GET);

		long now = System.currentTimeMillis();
		// The expiry is fixed once before the loop, so retries sign URLs with the same deadline.
		Date expiration = new Date(now + urlExpiration);
		generateRequest.setExpiration(expiration);
		
		String result = null;
		int retryCount = maxRetryCount;
		do {
			try {
				URL url = getS3Client().generatePresignedUrl(generateRequest);

				retryCount = 0;
				result = url.toString();

				if (logger.isDebugEnabled()) {
					// the pre-signed URL carries a signature, so only the image path is logged
					logger.debug(Logger.EVENT_SUCCESS, String.format("Successfully retrieved pre-signed URL for image '%s'", imagePath));
				}
			} catch (SdkClientException e) {
				logger.error(Logger.EVENT_FAILURE, String.format("Request to generate pre-signed URL for image '%s' failed%s", 
							imagePath, retryCount > 0 ? " (will retry)" : ""), e);
			}
		} while (retryCount-- > 0);

		// Stays null when every attempt failed.
		return result;
	}

	public static boolean isImagePresent(String imagePath) {
		
		try {
			boolean present = getS3Client().doesObjectExist(s3BucketName, getKey(imagePath));
			
			if (logger.isDebugEnabled()) {
				logger.debug(Logger.EVENT_SUCCESS, String.format("Image '%s' is %s present in S3 bucket", imagePath, present ? "already" : "not"));
			}
			return present;
			
		} catch (SdkClientException ex) {
			logger.error(Logger.EVENT_FAILURE, String.format("Failed to check whether image '%s' is present in S3 bucket", imagePath));
			// A failed check is reported as absent, so callers cannot tell it from a missing
			// object.
			return false;
		}
	}

	/**
	 * One client is built on first use, using the SDK's default region and credential lookup, and reused after.
	 */
	private static AmazonS3 getS3Client() {
		
		// Holding the lock keeps concurrent first calls from building two clients.
		synchronized (S3Utils.class) {
			if (s3Client == null) {
				s3Client = AmazonS3ClientBuilder.defaultClient();
			}
			return s3Client;
		}
		
	}
}
