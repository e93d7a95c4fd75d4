/*
 * Holds a photo, video or attachment record with its file path, URL, optional raw bytes and a link
 * to an event; init dates it today and defaults both kinds to foto.
 */
package com.brabetix.android.core.entity;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.brabetix.android.core.util.DateTimeUtil;

public class Foto extends BasicActionData
{

	public String filePath;
	public String fileUrl;
	public String napomena;

	public byte[] data = null;

	public String vezanoDogadjajId;

	public DataType dataType;
	public String tags;

	public EntryType entryType;

	public enum DataType
	{
		foto, video
	};

	public enum EntryType
	{
		foto, anketaFoto, attachment, signaturePoll, signatureDocument
	};

	@Override
	public void init()
	{
		datum = DateTimeUtil.getDate(null);
		entryType = EntryType.foto;
		dataType = DataType.foto;
	}

	/**
	 * Always appends ".jpg", whatever dataType is.
	 */
	public static String getFileName(String id)
	{
		return id + ".jpg";
	}

	@SuppressLint("NewApi")
	public static String encode(byte[] bytes)
	{
		// Base64.DEFAULT output includes line breaks.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

}
