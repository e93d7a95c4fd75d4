/*
 * Creates a zip of one file, uploads it to S3 and lets the caller remove the zip afterwards. The
 * caller first calls zipFile, which records the zip location in path and returns it. The caller
 * then passes that File to sendToAmazon, which builds a new Cognito credentials provider, S3
 * client and TransferUtility on every call. It uploads under the key "<username>_db_ver_45.zip"
 * with user metadata from getMetaData, and reports progress through the caller's listener.
 * deleteZipFile deletes whatever path the last zipFile call stored.
 */
package com.brabetix.android.helpers.amazon;

import android.content.Context;
import android.os.Build;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.UserData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a database file into brabetix.zip beside it and uploads the zip to S3 with TransferUtility,
 * using Cognito credentials. The path field connects zipFile and deleteZipFile, so zipFile must
 * run first.
 */
public class AmazonHelper {
	private String CognitoRegionType = "AWSRegionEUWest1";
	private String DefaultServiceRegionType = "AWSRegionEUWest1";
	private String CognitoIdentityPoolId = "YOUR_COGNITO_IDENTITY_POOL_ID";
	private String S3BucketName = "YOUR_S3_BUCKET_NAME";

	/**
	 * Set only by zipFile, so deleteZipFile on this instance targets the zip from the most recent
	 * zipFile call.
	 */
	private String path = "";

	public void sendToAmazon(Context context, File file, TransferListener transferListener) {
		CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context,
				CognitoIdentityPoolId, Regions.EU_WEST_1); // Region
		AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
		TransferUtility transferUtility = new TransferUtility(s3, context);

		// This copy only supplies the username for the key; the upload call below builds a second,
		// fresh metadata object.
		ObjectMetadata metaData = getMetaData();

		// The transfer is queued and the method returns without waiting; completion, progress and
		// errors reach transferListener through the observer.
		TransferObserver observer = transferUtility.upload(S3BucketName, (metaData.getUserMetaDataOf("username") + "_db_ver_45.zip"), file, getMetaData());
		observer.setTransferListener(transferListener);
	}

	public void deleteZipFile() {
		File f = new File(path);
		if (f != null)
			f.delete();
	}

	/**
	 * Collects user, app, device and activation details from CommonFunctions, the app config,
	 * android.os.Build and the database handler, all as string user metadata.
	 */
	private ObjectMetadata getMetaData() {
		ObjectMetadata metadata = new ObjectMetadata();
		UserData ud = CommonFunctions.getUserData();
		metadata.addUserMetadata("domain", ud.domain);
		metadata.addUserMetadata("username", ud.username);
		String appVersion = Application.getAppConfig().getAppVersion();
		metadata.addUserMetadata("appVersion", appVersion);
		// Manufacturer and product are joined with a single space.
		metadata.addUserMetadata("device", Build.MANUFACTURER + " " + Build.PRODUCT);
		metadata.addUserMetadata("AndroidOS", Build.VERSION.RELEASE);
		// Same literal 45 as the key suffix in sendToAmazon.
		metadata.addUserMetadata("dbVersion", String.valueOf(45));

		SpDbHelper db = Application.getDbHandler();
		metadata.addUserMetadata("ssn", BrabetixApplication.getSimSerial(db));

		// The activation dictionary entry is cast to JsonActivateObject and its putnikId is stored
		// under the "putnikRowID" key.
		JsonActivateObject activation = (JsonActivateObject) db.getAppDictionary("activation");
		metadata.addUserMetadata("putnikRowID", activation.putnikId);

		return metadata;
	}

	public File zipFile(File fileToSend, String pathDb) {
		// pathDb must contain '/': lastIndexOf returns -1 otherwise and substring throws. Example:
		// "/data/x/app.db" gives "/data/x/brabetix.zip".
		path = pathDb.substring(0, pathDb.lastIndexOf("/")) + "/brabetix.zip";
		BufferedInputStream origin = null;
		try {
			// The source is copied in chunks of at most 2000 bytes; count gives the real length of
			// each read.
			int BUFFER = 2000;
			byte data[] = new byte[BUFFER];
			FileInputStream fi = new FileInputStream(fileToSend);
			origin = new BufferedInputStream(fi, BUFFER);
			// FileOutputStream replaces any brabetix.zip already in that directory.
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			try {
				// The archive holds a single entry named after the source file alone, with no
				// directories.
				ZipEntry entry = new ZipEntry(fileToSend.getName());
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Rethrown so the outer Throwable catch removes the half-written zip.
				throw e;
			} finally {
				// Closing writes the zip's central directory; without it the archive could not be
				// read.
				out.close();
			}
		} catch (FileNotFoundException e) {
			// A missing input or uncreatable output is only logged; nothing is deleted and the
			// returned File may not exist.
			e.printStackTrace();
		} catch (Throwable t) {
			// any other failure removes the partial zip; the zip path is returned regardless
			new File(path).delete();
		} finally {
			// Closing origin also closes the wrapped FileInputStream; origin stays null if opening
			// the input failed.
			if (origin != null)
				try {
					origin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// Points at path; when zipping failed part way the partial file there has been removed.
		return new File(path);
	}

}
