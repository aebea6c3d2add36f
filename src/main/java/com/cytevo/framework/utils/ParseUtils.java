package com.cytevo.framework.utils;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;

/**
 * Runs Parse queries and saves in the background and answers through a listener on the main
 * thread. Every callback gets back the very extras map it was given (or null), so callers can
 * carry their own state through it. A null listener is allowed. With no network, or when the
 * server cannot be reached, the on...ConnectionError callback answers instead of the error one.
 */
public class ParseUtils {

    private static ParseUtils instance;

    private ParseUtils(){

    }

    public static ParseUtils getInstance(){
        if(instance == null){
            instance = new ParseUtils();
        }
        return instance;
    }

    /**
     * Fetches the object with the given id from the server.
     */
    public void GetQuery(Context context, ParseQuery<ParseObject> query, String objectId,
                         final HashMap<String, Object> extras, final OnQueryAndPinListener listener){
        if(!Utils.getInstance().isOnline(context)){
            queryFailed(null, extras, listener, false);
            return;
        }

        query.getInBackground(objectId, (object, e) -> answerQuery(object, e, extras, listener, false));
    }

    /**
     * Fetches the object with the given id and keeps it in the local datastore.
     * @param fromLocal true reads the object from the local datastore instead of the server
     */
    public void GetQueryAndPin(Context context, ParseQuery<ParseObject> query, String objectId,
                               final HashMap<String, Object> extras, final OnQueryAndPinListener listener, final boolean fromLocal){
        if(fromLocal){
            query.fromLocalDatastore();
        } else if(!Utils.getInstance().isOnline(context)){
            queryFailed(null, extras, listener, false);
            return;
        }

        query.getInBackground(objectId, (object, e) -> {
            if(e == null && !fromLocal){
                object.pinInBackground();
            }
            answerQuery(object, e, extras, listener, fromLocal);
        });
    }

    /**
     * Runs the query on the server; the result handed to onQueryCorrectly is the List of
     * ParseObjects found.
     */
    public void FindQuery(Context context, ParseQuery<ParseObject> query,
                          final HashMap<String, Object> extras, final OnQueryAndPinListener listener){
        if(!Utils.getInstance().isOnline(context)){
            queryFailed(null, extras, listener, false);
            return;
        }

        query.findInBackground((objects, e) -> answerQuery(objects, e, extras, listener, false));
    }

    /**
     * Saves the object on the server.
     * @param pinToQuery also keep the saved object in the local datastore, so local queries find it
     */
    public void Save(Context context, final ParseObject object, final HashMap<String, Object> extras,
                     final OnPinAndSaveListener listener, final boolean pinToQuery){
        if(!Utils.getInstance().isOnline(context)){
            saveFailed(null, extras, listener, false);
            return;
        }

        object.saveInBackground(e -> {
            if(e == null && pinToQuery){
                object.pinInBackground();
            }
            answerSave(e, extras, listener, pinToQuery);
        });
    }

    /**
     * Keeps the object in the local datastore first, so it is at hand even when the save that
     * follows fails, then saves it on the server. The object is pinned whatever pinToQuery says.
     */
    public void PinAndSave(Context context, final ParseObject object, final HashMap<String, Object> extras,
                           final OnPinAndSaveListener listener, boolean pinToQuery){
        object.pinInBackground(pinError -> {
            if(!Utils.getInstance().isOnline(context)){
                saveFailed(null, extras, listener, pinError == null);
                return;
            }

            object.saveInBackground(e -> answerSave(e, extras, listener, pinError == null));
        });
    }

    private void answerQuery(Object result, ParseException e, HashMap<String, Object> extras,
                             OnQueryAndPinListener listener, boolean fromLocal){
        if(e != null){
            queryFailed(e, extras, listener, fromLocal);
        } else if(listener != null){
            listener.onQueryCorrectly(result, extras, fromLocal);
        }
    }

    /**
     * A null exception means there was no network to try with.
     */
    private void queryFailed(ParseException e, HashMap<String, Object> extras,
                             OnQueryAndPinListener listener, boolean fromLocal){
        if(listener == null){
            return;
        }

        if(e == null || e.getCode() == ParseException.CONNECTION_FAILED){
            listener.onQueryConnectionError(extras);
        } else {
            listener.onQueryError(e, extras, fromLocal);
        }
    }

    private void answerSave(ParseException e, HashMap<String, Object> extras,
                            OnPinAndSaveListener listener, boolean isPinned){
        if(e != null){
            saveFailed(e, extras, listener, isPinned);
        } else if(listener != null){
            listener.onSavedCorrectly(extras, isPinned);
        }
    }

    private void saveFailed(ParseException e, HashMap<String, Object> extras,
                            OnPinAndSaveListener listener, boolean isPinned){
        if(listener == null){
            return;
        }

        if(e == null || e.getCode() == ParseException.CONNECTION_FAILED){
            listener.onSavedConnectionError(extras);
        } else {
            listener.onSavedError(e, extras, isPinned);
        }
    }

    /**
     * fromLocal tells whether the answer came from the local datastore. The result is a
     * ParseObject for the get queries and a List of ParseObjects for FindQuery.
     */
    public interface OnQueryAndPinListener {
        void onQueryCorrectly(Object result, HashMap<String, Object> extras, boolean fromLocal);
        void onQueryError(ParseException e, HashMap<String, Object> extras, boolean fromLocal);
        void onQueryConnectionError(HashMap<String, Object> extras);
    }

    /**
     * isPinned tells whether the object is also kept in the local datastore.
     */
    public interface OnPinAndSaveListener {
        void onSavedCorrectly(HashMap<String, Object> extras, boolean isPinned);
        void onSavedError(ParseException e, HashMap<String, Object> extras, boolean isPinned);
        void onSavedConnectionError(HashMap<String, Object> extras);
    }
}
