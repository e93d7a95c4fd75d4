/*
 * Calls abortRequest on a background AsyncTask thread, for the controller passed as the first
 * execute argument.
 */
package com.brabetix.android.helpers;

import android.os.AsyncTask;

import com.brabetix.android.core.controller.AppController;

public class AbortHttpHelper extends  AsyncTask<AppController,Void,Void>{

    @Override
    protected Void doInBackground(AppController... params) {

        // Does nothing when no controller is given or the first one is null.
        if(params != null && params.length > 0 && params[0] != null )
            params[0].abortRequest();

        return null;
    }

}
