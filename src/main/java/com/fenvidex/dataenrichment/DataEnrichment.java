/*
 * Runs every added DataProvider on the same JSON input and merges their answers into one JSON
 * object for the caller. launchFindData resets the state and counts each provider it launches.
 * Each result, error or not-found callback then goes through processingItemFinish, which lowers
 * the counter. Once the counter falls below 1, the parent callback receives onResult with the
 * merged JSON if any listed field arrived, or onDontFind otherwise, both with id 0. A canExe flag
 * lets only one merge run at a time, and a result that arrives during a merge is retried on a
 * DelayThead after 100 ms. Providers must be added with addProvider before launchFindData.
 */
package com.fenvidex.dataenrichment;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataEnrichment {
    private static final String TAG = "DataEnrichment";

    private Context context = null;
    private ArrayList<DataProvider> arrDataProvider = null;
    /**
     * Counts launched providers that have not yet finished; it can go below zero when no provider
     * ran.
     */
    private int                     cntLaunchProviders = 0;
    /**
     * True while no merge is running; processingItemResult clears it and processingItemFinish sets
     * it again.
     */
    private boolean                 canExe = true;
    /**
     * Set when any listed field arrives as an array, even an empty one, and decides between
     * onResult and onDontFind.
     */
    private boolean                 isFound = false;
    private JSONObject              joResult;

    private IDataEnrichmentResult iParentDataEnrichmentResult;
               /**
                * The internal listener passed to every provider: results go to merging, while
                * errors and not-found results go straight to finishing, so each provider ends in
                * processingItemFinish.
                */
               private IDataEnrichmentResult iDataEnrichmentResult = new IDataEnrichmentResult() {
        @Override
        public void onResult( int id, String data ) {
            Log.d(TAG, String.format( "onResult id - %d  Ok", id ));
             processingItemResult(id, data);
        }

        @Override
        public void onError( int id, String strErrorDesc ) {
            Log.e(TAG, String.format( "onError id - %d  Error - %s", id, strErrorDesc ));
            processingItemFinish();
        }

        @Override
        public void onDontFind( int id ) {
            Log.e(TAG, String.format( "onDontFind id - %d", id ));
            processingItemFinish();
        }
    };

    public DataEnrichment( Context c ) {
        context = c;

       arrDataProvider = new ArrayList<>();
    }

    /**
     * A provider is added only if DataProvider.isValidProvider accepts its name and settings;
     * otherwise nothing is added and false is returned.
     */
    public boolean   addProvider(String strProviderName, String strProviderSettings ) {
        if(DataProvider.isValidProvider( context, strProviderName, strProviderSettings)) {
            arrDataProvider.add( new DataProvider( context, strProviderName, strProviderSettings ) );
            Log.d(TAG, String.format( "addProvider %s - SUCC", strProviderName));
            return true;
        }

        Log.e(TAG, String.format( "addProvider %s  Error", strProviderName));
        return false;
    }

    public void launchFindData( String strJsonData, IDataEnrichmentResult iDER) {
        // Each launch replaces the parent callback and clears the merged result and found flag
        // from any earlier run.
        iParentDataEnrichmentResult = iDER;
        joResult = new JSONObject();
        isFound = false;
        cntLaunchProviders = 0;

        for(int i = 0; i < arrDataProvider.size(); i++ ) {
            try {
                // The counter rises before run, so a provider that answers from inside run is
                // already counted; if run throws, the count is taken back.
                cntLaunchProviders++;
                arrDataProvider.get( i ).run( i, strJsonData, iDataEnrichmentResult );
            } catch(Exception e) {
                Log.e(TAG, String.format( "launchFindData E: " + e.getMessage() ));
                cntLaunchProviders--;
            }
        }

        // With no providers, or with every run throwing, one finish call still drives the counter
        // to -1 and delivers onDontFind(0) to the parent.
        if(cntLaunchProviders == 0) {
            processingItemFinish();
        }
    }

    private void processingItemFinish() {
        cntLaunchProviders--;

        // The test is below 1 rather than equal to 0, so the -1 case after a launch with nothing
        // running still reports.
        if (cntLaunchProviders < 1) {
            if (iParentDataEnrichmentResult != null) {
                if (isFound)
                    iParentDataEnrichmentResult.onResult(0, joResult.toString());
                else
                    iParentDataEnrichmentResult.onDontFind(0);
            }
        }

        canExe = true;
    }

    private void processingItemResult(int id, String data ) {
        Log.d(TAG, "processingItemResult " + id + "  " + canExe );
        // Checking and clearing canExe under the lock on this lets only one thread into the merge;
        // later results are retried after a delay, not dropped.
        synchronized (this) {
            if(!canExe) {
                Log.e(TAG, "processingItemResult DENY " + id );
                new DelayThead(context, id, data).start();
                return;
            }
            canExe = false;
        }

        // An empty answer counts the provider as finished without merging anything.
        if(TextUtils.isEmpty(data)) {
            processingItemFinish();
            return;
        }

        try {
            JSONObject joProviderData;
            JSONArray  jaNew;

            joProviderData = new JSONObject(data);

            //=== step 1. merge name, location, title and company fields
            String arrFieldName[] = {"firstname", "lastname", "city", "state", "country", "title", "company" };

            for(int i = 0; i < arrFieldName.length; i++) {
                jaNew = joProviderData.optJSONArray(arrFieldName[i]);

                if(jaNew != null) {
                    isFound = true;
                    // The first provider's array for a key is stored as it is, and later
                    // providers' arrays for the same key are combined into it through
                    // DataProvider.addNewJSONArrayToJSONArray.
                    JSONArray jaOld = joResult.optJSONArray(arrFieldName[i]);
                    if(jaOld != null)
                        DataProvider.addNewJSONArrayToJSONArray( jaOld, jaNew );
                    else
                        jaOld = jaNew;
                    joResult.put(arrFieldName[i], jaOld);
                }
            }

            //=== step 2. merge address fields
            String arrFieldNameObject[] = {"postalCode", "street"};
            for(int i = 0; i < arrFieldNameObject.length; i++) {
                jaNew = joProviderData.optJSONArray(arrFieldNameObject[i]);

                if(jaNew != null) {
                    isFound = true;
                    JSONArray jaOld = joResult.optJSONArray(arrFieldNameObject[i]);
                    if(jaOld != null)
                        DataProvider.addNewJSONArrayToJSONArray( jaOld, jaNew );
                    else
                        jaOld = jaNew;
                    joResult.put(arrFieldNameObject[i], jaOld);
                }
            }

            //=== step 3. merge social, contact and company info fields
            String arrFieldNameArray[] = {"facebook", "twitter", "linkedin", "skype", "emails", "phones", "webs", "about_company" };

            for(int i = 0; i < arrFieldNameArray.length; i++) {
                jaNew = joProviderData.optJSONArray(arrFieldNameArray[i]);

                if(jaNew != null) {
                    isFound = true;
                    JSONArray jaOld = joResult.optJSONArray(arrFieldNameArray[i]);
                    if(jaOld != null)
                        DataProvider.addNewJSONArrayToJSONArray( jaOld, jaNew );
                    else
                        jaOld = jaNew;
                    joResult.put(arrFieldNameArray[i], jaOld);
                }
            }


        } catch(Exception e) {
            // A parse or put failure is only logged, and control still reaches
            // processingItemFinish, so the provider is still counted as done.
            Log.e(TAG, "processingItemResult E: " + e.getMessage());
        }

        processingItemFinish( );
    }

    /**
     * Runs every provider on a fixed sample with phone and company arrays. It does not reset the
     * result, the found flag or the parent callback, it raises the counter after each run, and it
     * ignores exceptions.
     */
    public void test( )
    {
        try {
            JSONArray ja2 = new JSONArray( );
            ja2.put( "sample.person@example.com" );

            JSONArray ja = new JSONArray( );
            ja.put( "+15550100000" );
            JSONArray  ja3 = new JSONArray( );
            ja3.put( "sampleuser" );


            JSONArray  ja4 = new JSONArray( );
            ja4.put( "www.fullcontact.com/developer" );
            ja4.put( "company.example" );

            JSONObject jo = new JSONObject(  );
            jo.put( "phone", ja );
            jo.put( "company", ja4 );

            Log.d(TAG, "test jo = " + jo.toString(  ), 5);

            int cn = 0;
            cn = arrDataProvider.size( );
            for(int i = 0; i < arrDataProvider.size( ); i++ ) {
                arrDataProvider.get( i ).run( i, jo.toString( ), iDataEnrichmentResult );
                cntLaunchProviders++;
            }
        }
        catch (Exception e){}
    }

    /**
     * Retries a result that the merge gate refused. If the gate is still closed after the sleep,
     * the retry spawns another DelayThead, so retries go on until a merge finishes.
     */
    public class DelayThead extends Thread implements Runnable{
        private  int id;
        private  String data;
        private Context context;
        DelayThead(Context context, int id, String data)
        {
            Log.d(TAG, String.format( "DelayThead idd = %d;", id ));
            this.id = id;
            this.data = data;
            this.context =context;
        }
        @Override
        public void run()
        {
           try{
               Log.d(TAG,String.format("DelayThead start idd = %d;", id));
               // An interrupted sleep is logged and the retry still happens at once.
               Thread.sleep(100);
           } catch(Exception e)
           {
               Log.e(TAG, String.format("DelayThead idd = %d; E0 - %s", id, e.getMessage()));

           }
            // This runs processingItemResult on the new thread, so the merge and the parent
            // callback can run off the thread that first delivered the result.
            processingItemResult(id, data);
        }
    }
}
