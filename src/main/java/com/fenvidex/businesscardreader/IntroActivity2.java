/*
 * Shows the second intro screen and hides its title and note in the "pro" build. Next stores
 * IntroViewShowed=true in the "Prefs" preferences and closes the screen; Back reopens
 * IntroActivity.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class IntroActivity2  extends ZeroActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro2);
        onUpdate();
	}
	
	
	public void onNextClick(View v) {
        IntroShowed();
		finish();
	}
	
	private void IntroShowed(){
		SharedPreferences settings = getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("IntroViewShowed", true);
        // commit writes synchronously, so the flag is stored before finish runs.
        editor.commit();		
	}
    private void onUpdate(){
        if(getString(R.string.app_type).equalsIgnoreCase("pro")){
            TextView tv1 = (TextView) findViewById(R.id.Intro_2_1_Title);
            tv1.setVisibility(View.GONE);
            TextView tv2 = (TextView) findViewById(R.id.Intro_2_Note);
            tv2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed()
    {
        startActivity(new Intent(getApplicationContext(), IntroActivity.class));
        finish();
    }
}
