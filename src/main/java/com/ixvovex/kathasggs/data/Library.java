/*
 * Turns a JSON array of katha records into Realm-stored Katha objects and keeps them in mKathas.
 * decodeFromFileWithName reads a named app asset into a string, parses it as a JSONArray and
 * passes it to decode. decode then creates each Katha inside the Realm given to the constructor
 * and fills it through Katha.decode. Read, parse or decode failures are printed, and the caller
 * gets null instead of the Library.
 */
package com.ixvovex.kathasggs.data;

import android.content.Context;

import com.ixvovex.kathasggs.model.Katha;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Library implements JSONDecodable<Library> {

    /**
     * Holds only the Katha objects decoded by the latest successful loop of decode; it stays null
     * until decode runs.
     */
    public ArrayList<Katha> mKathas;

    private Realm realm;
    private Context mContext;

    public Library(Context context,Realm realm) {
        this.mContext = context;
        this.realm = realm;
    }
    /*
       * Will be a JSONArray
       * */
    @Override
    public Library decode(Object json) {
        // Any failure, including a wrong cast or a bad element, is printed and yields null; the
        // open transaction is cancelled, while Katha objects already committed stay in Realm.
        try {
            JSONArray jsonKathas = (JSONArray)json;
            // A new list on each call, so decoding twice does not append to the earlier results,
            // although Realm keeps both sets.
            mKathas = new ArrayList<>();

            // Each element gets its own transaction, so an exception mid-array leaves earlier
            // Katha objects stored.
            for(int i=0; i<jsonKathas.length(); i++) {
                realm.beginTransaction();
                Katha katha = realm.createObject(Katha.class);
                Katha.decode(katha, jsonKathas.getJSONObject(i));
                realm.commitTransaction();
                mKathas.add(katha);
            }

            return this;
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
        }

        return  null;
    }

    /**
     * Returns null if the asset cannot be opened, the text is not a JSON array, or decode fails.
     */
    public Library decodeFromFileWithName(String fileName) {
        InputStream inputStream = null;
        InputStreamReader isReader= null;
        BufferedReader reader = null;
        String line;
        StringBuilder sb;
        Library lib = null;
        try {
            // The name is looked up among the app's bundled assets, not on the file system.
            inputStream = mContext.getResources().getAssets().open(fileName);
            isReader= new InputStreamReader(inputStream);
            reader = new BufferedReader(isReader);
            sb = new StringBuilder();

            // readLine drops the line breaks, so the lines are joined with nothing between them;
            // JSON only allows line breaks as whitespace between tokens, so the parse is
            // unaffected.
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }

            JSONArray jsonKathas = new JSONArray(sb.toString());
            lib = this.decode(jsonKathas);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed separately, and an error while closing is ignored, so it
            // cannot replace the Library already in lib.
            try {
                if(isReader != null)
                    isReader.close();
                if(inputStream != null)
                    inputStream.close();
                if(reader != null)
                    reader.close();
            } catch(Exception e) {
                e.getMessage();
            }
        }

        return lib;
    }
}
