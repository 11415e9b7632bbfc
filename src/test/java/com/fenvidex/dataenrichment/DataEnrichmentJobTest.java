package com.fenvidex.dataenrichment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.TruecallerServer;

/** A contact's phone number is looked up at Truecaller (stubs/servers/stubs/TruecallerServer.java, reached by the settings' url). */
@RunWith(RobolectricTestRunner.class)
public class DataEnrichmentJobTest {

    private TruecallerServer truecaller;

    @After
    public void tearDown() {
        if (truecaller != null) {
            truecaller.stop();
        }
    }

    @Test
    public void truecallerAnswerEnrichesTheContact() throws Exception {
        BaseBusinessCardReaderApplication app = TestSupport.freshApp();
        truecaller = TruecallerServer.start(0, "Bearer tc-token", "US", "2125550100", "John Smith");
        String settings = new JSONObject().put("auth", "Bearer tc-token").put("url", truecaller.url()).toString();
        List<String> results = new ArrayList<>();

        DataEnrichment enrichment = new DataEnrichment(app);
        assertTrue(enrichment.addProvider("truecaller", settings));
        enrichment.launchFindData("{\"phone\":[\"+1 212 555 0100\"]}", new IDataEnrichmentResult() {
            @Override
            public void onResult(int id, String strData) {
                results.add(strData);
            }

            @Override
            public void onError(int id, String strErrorDesc) {
                results.add("error " + strErrorDesc);
            }

            @Override
            public void onDontFind(int id) {
                results.add("not found");
            }
        });
        TestSupport.waitFor(() -> !results.isEmpty());

        assertEquals(1, results.size());
        JSONObject found = new JSONObject(results.get(0));
        assertEquals("John", found.getJSONArray("firstname").getString(0));
        assertEquals("Smith", found.getJSONArray("lastname").getString(0));
    }
}
