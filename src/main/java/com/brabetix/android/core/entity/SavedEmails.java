/*
 * Stores the recipient lists for one client and activity type under a composite key. The key is
 * the two strings concatenated, used both as the entity id and as the cache key. get checks the
 * cache and then the helper; save updates the cache and then writes in a transaction.
 */
package com.brabetix.android.core.entity;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.data.SpDbHelper;

public class SavedEmails extends Entity {

    public String clientId;
    public String activityType;
    public String recipients;
    public String recipientsCc;

    public SavedEmails(String clientId, String activityType, String recipients, String recipientsCc) {
        // The key is plain concatenation: clientId "42" and activityType "visit" give id
        // "42visit", and a null part becomes the text "null".
        this.id = clientId + activityType;
        this.clientId = clientId;
        this.activityType = activityType;
        this.recipients = recipients;
        this.recipientsCc = recipientsCc;
    }

    public static SavedEmails get(SpDbHelper helper, String clientId, String activityType) {
        // get rebuilds the key exactly as the constructor does, so objects that were cached
        // through save are found here.
        String id = clientId + activityType;
        SavedEmails retVal = (SavedEmails) _get(helper, id, SavedEmails.class.getName());
        if (retVal == null) {
            retVal = helper.getSavedEmail(clientId, activityType);
            // Only non-null results are cached, so a miss is asked of the helper again on the next
            // call.
            if (retVal != null)
                _save(helper, SavedEmails.class.getName(), id, retVal);
        }
        return retVal;
    }

    @Override
    public void save(SpDbHelper helper) {
        // The cache is updated before the database write, which runs outside this step.
        _save(helper, this.getClass().getName());

        SQLiteDatabase db = helper.getDatabase();
        // If saveEmail throws, endTransaction runs without setTransactionSuccessful and the write
        // is rolled back.
        db.beginTransaction();
        try {
            helper.saveEmail(db, this);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(SpDbHelper helper) {
        //not implemented
    }
}
