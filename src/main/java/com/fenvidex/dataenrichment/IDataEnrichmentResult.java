/*
 * Callback for enrichment outcomes, each tagged with an id: merged JSON data, an error
 * description, or nothing found.
 */
package com.fenvidex.dataenrichment;

public interface IDataEnrichmentResult {
    void onResult(int id, String strData );
    void onError(int id, String strErrorDesc );
    void onDontFind(int id );
}
