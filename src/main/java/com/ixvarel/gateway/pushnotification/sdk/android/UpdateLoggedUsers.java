package com.ixvarel.gateway.pushnotification.sdk.android;

import android.os.AsyncTask;

import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;

import java.util.List;

/**
 * The async class used to send the logged users list to the server.
 * <p/>
 * <b>In case of error, the saved list would be the "old one", and not the most recently passed to
 * the server.</b>
 * <p/>
 */
class UpdateLoggedUsers extends AsyncTask<Void, Void, Void> {
    private List<String> usernames;

    /**
     * Constructor that accepts the usernames to be sent to the server
     *
     * @param usernames The usernames list to send to the server
     */
    public UpdateLoggedUsers(List<String> usernames) {
        this.usernames = usernames;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, so the handler callbacks below are also made from
        // that thread.
        RESTAnswer answer = Gateway.INSTANCE.updateLoggedUsers(usernames);
        if (!answer.isSuccess()) {
            // On failure nothing is saved, so the preferences keep the previous list.
            PushNotifications.INSTANCE.getHandler().onUpdateLoggedUsersFail();
        } else {
            //If the logged users were successfully updated, we will store the list in the shared prefs
            PushNotifications.INSTANCE.saveLoggedUsers(usernames);
            //We will also fetch pending notifications if we have successfully updated the list in the server
            (new FetchPendingNotifications(PushNotifications.INSTANCE.getCtx())).start();
            PushNotifications.INSTANCE.getHandler().onUpdateLoggedUsersSuccess();
        }
        return null;
    }
}
