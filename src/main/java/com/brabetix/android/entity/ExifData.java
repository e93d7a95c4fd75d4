/*
 * Copies a fixed set of EXIF tags from an ExifInterface into public fields, and can write them
 * back to another ExifInterface and save them. The constructor reads the tags and setExif writes
 * them. Both skip some tag groups based on the device's API level, so a tag read on a newer device
 * is not written on an older one. saveExif calls setExif and then persists the result, so changes
 * made through the fields reach the file only through saveExif.
 */
package com.brabetix.android.entity;

import android.media.ExifInterface;
import android.os.Build;

import java.io.IOException;

public class ExifData {

    // Version 11
    public String FNumber;
    public String ExposureTime;
    public String ISOSpeedRatings;

    // Version 9
    public String GPSAltitude;
    /**
     * Stored as an int so it can be read with getAttributeInt. It stays 0 when the tag is missing.
     */
    public int GPSAltitudeRef;

    // Version 8
    public String FocalLength;
    public String GPSDateStamp;
    public String GPSProcessingMethod;
    public String GPSTimeStamp;

    public String DateTime;
    public int Flash;
    public String GPSLatitude;
    public String GPSLatitudeRef;
    public String GPSLongitude;
    public String GPSLongitudeRef;
    public int ImageLength;
    public int ImageWidth;
    public String Make;
    public String Model;
    /**
     * Defaults to 1 rather than 0 when the tag is absent, so a photo with no orientation tag still
     * gets a valid value.
     */
    public int Orientation;
    public int WhiteBalance;

    public ExifData() {
        super();
    }

    /**
     * With a null exif, every field keeps its Java default: strings are null and ints are 0,
     * including Orientation.
     */
    public ExifData(ExifInterface exif) {
        super();
        if (exif != null) {
            // Each block runs only when the running API level is at least the number shown. On API
            // level 9, for example, the altitude and level-8 tags are read but the level-11 tags
            // stay null.
            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion >= 11) {
                FNumber = getExifValue(exif, ExifInterface.TAG_F_NUMBER);
                ExposureTime = getExifValue(exif, ExifInterface.TAG_EXPOSURE_TIME);
                ISOSpeedRatings = getExifValue(exif, ExifInterface.TAG_ISO);
            }
            if (sdkVersion >= 9) {
                GPSAltitude = getExifValue(exif, ExifInterface.TAG_GPS_ALTITUDE);
                GPSAltitudeRef = getExifInt(exif, ExifInterface.TAG_GPS_ALTITUDE_REF, 0);
            }
            if (sdkVersion >= 8) {
                FocalLength = getExifValue(exif, ExifInterface.TAG_FOCAL_LENGTH);
                GPSDateStamp = getExifValue(exif, ExifInterface.TAG_GPS_DATESTAMP);
                GPSProcessingMethod = getExifValue(exif, ExifInterface.TAG_GPS_PROCESSING_METHOD);
                GPSTimeStamp = getExifValue(exif, ExifInterface.TAG_GPS_TIMESTAMP);
            }
            DateTime = getExifValue(exif, ExifInterface.TAG_DATETIME);
            Flash = getExifInt(exif, ExifInterface.TAG_FLASH, 0);
            GPSLatitude = getExifValue(exif, ExifInterface.TAG_GPS_LATITUDE);
            GPSLatitudeRef = getExifValue(exif, ExifInterface.TAG_GPS_LATITUDE_REF);
            GPSLongitude = getExifValue(exif, ExifInterface.TAG_GPS_LONGITUDE);
            GPSLongitudeRef = getExifValue(exif, ExifInterface.TAG_GPS_LONGITUDE_REF);
            ImageLength = getExifInt(exif, ExifInterface.TAG_IMAGE_LENGTH, 0);
            ImageWidth = getExifInt(exif, ExifInterface.TAG_IMAGE_WIDTH, 0);
            Make = getExifValue(exif, ExifInterface.TAG_MAKE);
            Model = getExifValue(exif, ExifInterface.TAG_MODEL);
            Orientation = getExifInt(exif, ExifInterface.TAG_ORIENTATION, 1);
            WhiteBalance = getExifInt(exif, ExifInterface.TAG_WHITE_BALANCE, 0);
        }
    }

    /**
     * Returns the tag's string, or null when the tag is absent. The ternary gives the same result
     * as a single getAttribute call but makes the call twice.
     */
    private String getExifValue(ExifInterface exif, String name) {
        return exif.getAttribute(name) != null ? exif.getAttribute(name) : null;
    }

    /**
     * Returns defaultValue when the tag is missing or cannot be parsed as an int.
     */
    private int getExifInt(ExifInterface exif, String name, int defaultValue) {
        return exif.getAttributeInt(name, defaultValue);
    }

    /**
     * A null value is skipped, so whatever the target already holds for that tag is left in place.
     */
    private void setExifValue(ExifInterface exif, String name, String value) {
        if (value != null) {
            exif.setAttribute(name, value);
        }
    }

    /**
     * The int overload always writes, because an int is never null. A field left at 0, such as
     * Flash or ImageWidth, therefore overwrites the target's tag with "0".
     */
    private void setExifValue(ExifInterface exif, String name, int value) {
        setExifValue(exif, name, String.valueOf(value));
    }

    /**
     * Only updates the attributes held in the ExifInterface object; nothing reaches the file until
     * saveAttributes is called.
     */
    public void setExif(ExifInterface exif) {
        if (exif != null) {
            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion >= 11) {
                setExifValue(exif, ExifInterface.TAG_F_NUMBER, FNumber);
                setExifValue(exif, ExifInterface.TAG_EXPOSURE_TIME, ExposureTime);
                setExifValue(exif, ExifInterface.TAG_ISO, ISOSpeedRatings);
            }
            if (sdkVersion >= 9) {
                setExifValue(exif, ExifInterface.TAG_GPS_ALTITUDE, GPSAltitude);
                setExifValue(exif, ExifInterface.TAG_GPS_ALTITUDE_REF, GPSAltitudeRef);
            }
            if (sdkVersion >= 8) {
                setExifValue(exif, ExifInterface.TAG_FOCAL_LENGTH, FocalLength);
                setExifValue(exif, ExifInterface.TAG_GPS_DATESTAMP, GPSDateStamp);
                setExifValue(exif, ExifInterface.TAG_GPS_PROCESSING_METHOD, GPSProcessingMethod);
                setExifValue(exif, ExifInterface.TAG_GPS_TIMESTAMP, GPSTimeStamp);
            }
            setExifValue(exif, ExifInterface.TAG_DATETIME, DateTime);
            setExifValue(exif, ExifInterface.TAG_FLASH, Flash);
            setExifValue(exif, ExifInterface.TAG_GPS_LATITUDE, GPSLatitude);
            setExifValue(exif, ExifInterface.TAG_GPS_LATITUDE_REF, GPSLatitudeRef);
            setExifValue(exif, ExifInterface.TAG_GPS_LONGITUDE, GPSLongitude);
            setExifValue(exif, ExifInterface.TAG_GPS_LONGITUDE_REF, GPSLongitudeRef);
            setExifValue(exif, ExifInterface.TAG_IMAGE_LENGTH, ImageLength);
            setExifValue(exif, ExifInterface.TAG_IMAGE_WIDTH, ImageWidth);
            setExifValue(exif, ExifInterface.TAG_MAKE, Make);
            setExifValue(exif, ExifInterface.TAG_MODEL, Model);
            setExifValue(exif, ExifInterface.TAG_ORIENTATION, Orientation);
            setExifValue(exif, ExifInterface.TAG_WHITE_BALANCE, WhiteBalance);
        }
    }

    /**
     * The order matters: the fields are copied in first, then saveAttributes writes them out and
     * may throw IOException. A null exif does nothing.
     */
    public void saveExif(ExifInterface exif) throws IOException {
        if (exif != null) {
            this.setExif(exif);
            exif.saveAttributes();
        }
    }
}
